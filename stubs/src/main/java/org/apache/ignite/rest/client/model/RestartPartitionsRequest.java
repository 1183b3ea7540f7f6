/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * model of the "RestartPartitionsRequest" schema of the Apache Ignite 3.1.0 REST API.
 */
package org.apache.ignite.rest.client.model;

import java.util.List;

/**
 * Restart partitions configuration.
 */
public class RestartPartitionsRequest {
  /** Nodes to restart partitions on, all if empty. */
  private List<String> nodeNames;

  /** Zone to restart partitions of. */
  private String zoneName;

  /** Partitions to restart, all if empty. */
  private List<Integer> partitionIds;

  /** Fully-qualified table name. */
  private String tableName;

  public RestartPartitionsRequest nodeNames(List<String> nodeNames) {
    this.nodeNames = nodeNames;
    return this;
  }

  public List<String> getNodeNames() {
    return nodeNames;
  }

  public RestartPartitionsRequest zoneName(String zoneName) {
    this.zoneName = zoneName;
    return this;
  }

  public String getZoneName() {
    return zoneName;
  }

  public RestartPartitionsRequest partitionIds(List<Integer> partitionIds) {
    this.partitionIds = partitionIds;
    return this;
  }

  public List<Integer> getPartitionIds() {
    return partitionIds;
  }

  public RestartPartitionsRequest tableName(String tableName) {
    this.tableName = tableName;
    return this;
  }

  public String getTableName() {
    return tableName;
  }
}
