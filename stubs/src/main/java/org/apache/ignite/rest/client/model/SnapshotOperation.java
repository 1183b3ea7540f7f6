/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client,
 * webclient flavour): model "SnapshotOperation" of the GridGain 9 stand-in.
 */
package org.apache.ignite.rest.client.model;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Snapshot operation.
 */
public class SnapshotOperation {
  /** Operation id (for create operations, the id of the snapshot). */
  private UUID operationId;

  /** Operation type. */
  private SnapshotOperationType operation;

  /** Operation status. */
  private StatusEnum status;

  /** Start time. */
  private Long startTimeEpochMilli;

  /** Snapshot the operation works on. */
  private UUID targetSnapshotId;

  /** Parent snapshot of an incremental snapshot. */
  private UUID parentSnapshotId;

  /** Table names. */
  private List<String> tableNames;

  /** Description. */
  private String description;

  /** Node that runs the operation. */
  private String nodeName;

  public UUID getOperationId() {
    return operationId;
  }

  public void setOperationId(UUID operationId) {
    this.operationId = operationId;
  }

  public SnapshotOperationType getOperation() {
    return operation;
  }

  public void setOperation(SnapshotOperationType operation) {
    this.operation = operation;
  }

  /**
   * StatusEnum in this stub is a bare enum without the value field, getValue and fromValue that
   * generated OpenAPI enums carry, so Jackson reads and writes it by constant name.
   */
  public StatusEnum getStatus() {
    return status;
  }

  public void setStatus(StatusEnum status) {
    this.status = status;
  }

  public Long getStartTimeEpochMilli() {
    return startTimeEpochMilli;
  }

  public void setStartTimeEpochMilli(Long startTimeEpochMilli) {
    this.startTimeEpochMilli = startTimeEpochMilli;
  }

  public UUID getTargetSnapshotId() {
    return targetSnapshotId;
  }

  public void setTargetSnapshotId(UUID targetSnapshotId) {
    this.targetSnapshotId = targetSnapshotId;
  }

  public UUID getParentSnapshotId() {
    return parentSnapshotId;
  }

  public void setParentSnapshotId(UUID parentSnapshotId) {
    this.parentSnapshotId = parentSnapshotId;
  }

  public List<String> getTableNames() {
    return tableNames;
  }

  public void setTableNames(List<String> tableNames) {
    this.tableNames = tableNames;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getNodeName() {
    return nodeName;
  }

  public void setNodeName(String nodeName) {
    this.nodeName = nodeName;
  }

  /**
   * Operation status.
   */
  public enum StatusEnum {
    /** Prepared. */
    PREPARED,
    /** Started. */
    STARTED,
    /** Completed. */
    COMPLETED,
    /** Failed. */
    FAILED
  }

  /**
   * Compares all nine fields, as the generated model does, but this stub has no toString override,
   * so printing an instance gives Object's default text instead of a field listing.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SnapshotOperation other = (SnapshotOperation) o;
    return Objects.equals(operationId, other.operationId) &&
        Objects.equals(operation, other.operation) &&
        Objects.equals(status, other.status) &&
        Objects.equals(startTimeEpochMilli, other.startTimeEpochMilli) &&
        Objects.equals(targetSnapshotId, other.targetSnapshotId) &&
        Objects.equals(parentSnapshotId, other.parentSnapshotId) &&
        Objects.equals(tableNames, other.tableNames) &&
        Objects.equals(description, other.description) &&
        Objects.equals(nodeName, other.nodeName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(operationId, operation, status, startTimeEpochMilli, targetSnapshotId, parentSnapshotId, tableNames, description, nodeName);
  }
}
