/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * model of the "LocalPartitionStateResponse" schema of the Apache Ignite 3.1.0 REST API.
 */
package org.apache.ignite.rest.client.model;

/**
 * Information about local partition state.
 */
public class LocalPartitionStateResponse {
  /** Partition ID. */
  private Integer partitionId;

  /** Zone name. */
  private String zoneName;

  /** Schema name. */
  private String schemaName;

  /** Table name. */
  private String tableName;

  /** Node name. */
  private String nodeName;

  /** Partition state. */
  private String state;

  /** Estimated number of rows. */
  private Long estimatedRows;

  public Integer getPartitionId() {
    return partitionId;
  }

  public void setPartitionId(Integer partitionId) {
    this.partitionId = partitionId;
  }

  public String getZoneName() {
    return zoneName;
  }

  public void setZoneName(String zoneName) {
    this.zoneName = zoneName;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public void setSchemaName(String schemaName) {
    this.schemaName = schemaName;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getNodeName() {
    return nodeName;
  }

  public void setNodeName(String nodeName) {
    this.nodeName = nodeName;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public Long getEstimatedRows() {
    return estimatedRows;
  }

  public void setEstimatedRows(Long estimatedRows) {
    this.estimatedRows = estimatedRows;
  }
}
