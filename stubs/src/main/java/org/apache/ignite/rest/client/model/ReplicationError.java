/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client,
 * webclient flavour): model "ReplicationError" of the GridGain 9 stand-in.
 */
package org.apache.ignite.rest.client.model;

/**
 * Replication error.
 */
public class ReplicationError {
  /** Node that reported the error. */
  private String workerNode;

  /** Affected table(s), comma-separated, or the replication name / N/A. */
  private String entryName;

  /** Error message. */
  private String errorMessage;

  public ReplicationError workerNode(String workerNode) {
    this.workerNode = workerNode;
    return this;
  }

  public String getWorkerNode() {
    return workerNode;
  }

  public void setWorkerNode(String workerNode) {
    this.workerNode = workerNode;
  }

  public ReplicationError entryName(String entryName) {
    this.entryName = entryName;
    return this;
  }

  public String getEntryName() {
    return entryName;
  }

  public void setEntryName(String entryName) {
    this.entryName = entryName;
  }

  public ReplicationError errorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
    return this;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }
}
