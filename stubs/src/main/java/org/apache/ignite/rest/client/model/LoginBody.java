/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client,
 * webclient flavour): model "LoginBody" of the GridGain 9 stand-in.
 */
package org.apache.ignite.rest.client.model;

/**
 * Credentials of the token sign-in.
 */
public class LoginBody {
  /** User name. */
  private String username;

  /** Password. */
  private String password;

  public LoginBody username(String username) {
    this.username = username;
    return this;
  }

  public String getUsername() {
    return username;
  }

  public LoginBody password(String password) {
    this.password = password;
    return this;
  }

  public String getPassword() {
    return password;
  }
}
