/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client,
 * webclient flavour): model "CreateUserRequest" of the GridGain 9 stand-in.
 */
package org.apache.ignite.rest.client.model;

/**
 * User to create or update.
 */
public class CreateUserRequest {
  /** User name. */
  private String username;

  /** Password in plain text. */
  private String plainPassword;

  public CreateUserRequest username(String username) {
    this.username = username;
    return this;
  }

  public String getUsername() {
    return username;
  }

  public CreateUserRequest plainPassword(String plainPassword) {
    this.plainPassword = plainPassword;
    return this;
  }

  public String getPlainPassword() {
    return plainPassword;
  }
}
