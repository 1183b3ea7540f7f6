/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package org.renvano.gmc.services;

public class AgentService {
}
