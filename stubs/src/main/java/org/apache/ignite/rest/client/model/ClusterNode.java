/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * model of the "ClusterNode" schema of the Apache Ignite 3.1.0 REST API.
 */
package org.apache.ignite.rest.client.model;

import java.util.UUID;

/**
 * Information about the cluster node.
 */
public class ClusterNode {
  /** Node ID. */
  private UUID id;

  /** Unique node name. */
  private String name;

  /** Network address of the node. */
  private ClusterNodeAddress address;

  /** Node metadata. */
  private ClusterNodeMetadata metadata;

  public UUID getId() {
    return id;
  }

  public void setId(UUID id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public ClusterNodeAddress getAddress() {
    return address;
  }

  public void setAddress(ClusterNodeAddress address) {
    this.address = address;
  }

  public ClusterNodeMetadata getMetadata() {
    return metadata;
  }

  public void setMetadata(ClusterNodeMetadata metadata) {
    this.metadata = metadata;
  }
}
