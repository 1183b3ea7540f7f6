/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * model of the "ClusterState.clusterTag" schema of the Apache Ignite 3.1.0 REST API.
 */
package org.apache.ignite.rest.client.model;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.UUID;

/**
 * Unique tag that identifies the cluster.
 */
@JsonTypeName("ClusterState_clusterTag")
public class ClusterStateClusterTag {
  /** Unique cluster UUID. */
  private UUID clusterId;

  /** Unique cluster name. */
  private String clusterName;

  public UUID getClusterId() {
    return clusterId;
  }

  public void setClusterId(UUID clusterId) {
    this.clusterId = clusterId;
  }

  public String getClusterName() {
    return clusterName;
  }

  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }
}
