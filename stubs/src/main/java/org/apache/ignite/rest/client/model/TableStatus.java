/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client,
 * webclient flavour): model "TableStatus" of the GridGain 9 stand-in.
 */
package org.apache.ignite.rest.client.model;

/**
 * Replication status of a table.
 */
public class TableStatus {
  /** Table name. */
  private String table;

  /** Status. */
  private ReplicationStatus status;

  public TableStatus table(String table) {
    this.table = table;
    return this;
  }

  public String getTable() {
    return table;
  }

  public void setTable(String table) {
    this.table = table;
  }

  public TableStatus status(ReplicationStatus status) {
    this.status = status;
    return this;
  }

  public ReplicationStatus getStatus() {
    return status;
  }

  public void setStatus(ReplicationStatus status) {
    this.status = status;
  }
}
