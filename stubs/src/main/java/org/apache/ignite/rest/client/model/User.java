/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client,
 * webclient flavour): model "User" of the GridGain 9 stand-in.
 */
package org.apache.ignite.rest.client.model;

/**
 * Cluster user.
 */
public class User {
  /** User name. */
  private String username;

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }
}
