/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * model of the "ResetPartitionsRequest" schema of the Apache Ignite 3.1.0 REST API.
 */
package org.apache.ignite.rest.client.model;

import java.util.List;

/**
 * Reset partitions configuration.
 */
public class ResetPartitionsRequest {
  /** Zone to reset partitions of. */
  private String zoneName;

  /** Partitions to reset, all if empty. */
  private List<Integer> partitionIds;

  /** Fully-qualified table name. */
  private String tableName;

  public ResetPartitionsRequest zoneName(String zoneName) {
    this.zoneName = zoneName;
    return this;
  }

  public String getZoneName() {
    return zoneName;
  }

  public ResetPartitionsRequest partitionIds(List<Integer> partitionIds) {
    this.partitionIds = partitionIds;
    return this;
  }

  public List<Integer> getPartitionIds() {
    return partitionIds;
  }

  public ResetPartitionsRequest tableName(String tableName) {
    this.tableName = tableName;
    return this;
  }

  public String getTableName() {
    return tableName;
  }
}
