/*
 * Unchecked exception with no message or state of its own.
 */
package org.renvano.gmc.springdata.query;

public class LostQueryException extends RuntimeException {

}
