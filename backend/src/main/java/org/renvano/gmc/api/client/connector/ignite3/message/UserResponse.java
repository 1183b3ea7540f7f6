/*
 * Immutable response that describes a user by login alone.
 */
package org.renvano.gmc.api.client.connector.ignite3.message;

public record UserResponse(String login) {}
