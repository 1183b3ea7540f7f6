/*
 * Immutable request that pairs a login and password with a list of role names.
 */
package org.renvano.gmc.api.client.connector.ignite3.message;

import java.util.List;

public record UserCreateRequest(String login, String password, List<String> roles) {}
