/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client,
 * webclient flavour): model "CreateReplicationRequest.sslConfig" of the GridGain 9 stand-in.
 */
package org.apache.ignite.rest.client.model;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

/**
 * SSL settings for the source cluster.
 */
@JsonTypeName("create_replication_request_sslConfig")
public class CreateReplicationRequestSslConfig {
  /** Cipher suites. */
  private List<String> ciphers;

  /** Key store path. */
  private String keyStorePath;

  /** Key store password. */
  private String keyStorePassword;

  /** Trust store path. */
  private String trustStorePath;

  /** Trust store password. */
  private String trustStorePassword;

  /**
   * Unlike the generated OpenAPI model, this stub has no addCiphersItem method and no equals,
   * hashCode or toString overrides, so two instances with the same settings compare unequal
   * because they are compared by identity.
   */
  public CreateReplicationRequestSslConfig ciphers(List<String> ciphers) {
    this.ciphers = ciphers;
    return this;
  }

  public List<String> getCiphers() {
    return ciphers;
  }

  public void setCiphers(List<String> ciphers) {
    this.ciphers = ciphers;
  }

  public CreateReplicationRequestSslConfig keyStorePath(String keyStorePath) {
    this.keyStorePath = keyStorePath;
    return this;
  }

  public String getKeyStorePath() {
    return keyStorePath;
  }

  public void setKeyStorePath(String keyStorePath) {
    this.keyStorePath = keyStorePath;
  }

  public CreateReplicationRequestSslConfig keyStorePassword(String keyStorePassword) {
    this.keyStorePassword = keyStorePassword;
    return this;
  }

  public String getKeyStorePassword() {
    return keyStorePassword;
  }

  public void setKeyStorePassword(String keyStorePassword) {
    this.keyStorePassword = keyStorePassword;
  }

  public CreateReplicationRequestSslConfig trustStorePath(String trustStorePath) {
    this.trustStorePath = trustStorePath;
    return this;
  }

  public String getTrustStorePath() {
    return trustStorePath;
  }

  public void setTrustStorePath(String trustStorePath) {
    this.trustStorePath = trustStorePath;
  }

  public CreateReplicationRequestSslConfig trustStorePassword(String trustStorePassword) {
    this.trustStorePassword = trustStorePassword;
    return this;
  }

  public String getTrustStorePassword() {
    return trustStorePassword;
  }

  public void setTrustStorePassword(String trustStorePassword) {
    this.trustStorePassword = trustStorePassword;
  }
}
