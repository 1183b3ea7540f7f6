/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client,
 * webclient flavour): model "CreateReplicationRequest.authConfig" of the GridGain 9 stand-in.
 */
package org.apache.ignite.rest.client.model;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Credentials for the source cluster.
 */
@JsonTypeName("create_replication_request_authConfig")
public class CreateReplicationRequestAuthConfig {
  /** User name. */
  private String username;

  /** Password. */
  private String password;

  public CreateReplicationRequestAuthConfig username(String username) {
    this.username = username;
    return this;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public CreateReplicationRequestAuthConfig password(String password) {
    this.password = password;
    return this;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
