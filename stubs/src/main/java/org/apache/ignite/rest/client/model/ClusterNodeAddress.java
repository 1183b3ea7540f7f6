/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * model of the "ClusterNode.address" schema of the Apache Ignite 3.1.0 REST API.
 */
package org.apache.ignite.rest.client.model;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Node network address information.
 */
@JsonTypeName("ClusterNode_address")
public class ClusterNodeAddress {
  /** Name of the host the node runs on. */
  private String host;

  /** Port the node runs on. */
  private Integer port;

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public Integer getPort() {
    return port;
  }

  public void setPort(Integer port) {
    this.port = port;
  }
}
