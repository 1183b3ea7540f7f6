/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client,
 * webclient flavour): model "ReplicationInfo" of the GridGain 9 stand-in.
 */
package org.apache.ignite.rest.client.model;

import java.util.List;

/**
 * Replication.
 */
public class ReplicationInfo {
  /** Replication name. */
  private String name;

  /** Source cluster name. */
  private String sourceClusterName;

  /** Source cluster addresses. */
  private List<String> sourceClusterAddresses;

  /** Credentials for the source cluster (password left out). */
  private CreateReplicationRequestAuthConfig authConfig;

  /** SSL settings for the source cluster. */
  private CreateReplicationRequestSslConfig sslConfig;

  /** Node that runs the replication. */
  private String workerNodeName;

  /** Status. */
  private ReplicationStatus status;

  /** Status of each table. */
  private List<TableStatus> tableStatuses;

  /** Errors. */
  private List<ReplicationError> errors;

  /** Full state transfer progress, percent. */
  private Integer fstProgress;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getSourceClusterName() {
    return sourceClusterName;
  }

  public void setSourceClusterName(String sourceClusterName) {
    this.sourceClusterName = sourceClusterName;
  }

  public List<String> getSourceClusterAddresses() {
    return sourceClusterAddresses;
  }

  public void setSourceClusterAddresses(List<String> sourceClusterAddresses) {
    this.sourceClusterAddresses = sourceClusterAddresses;
  }

  public CreateReplicationRequestAuthConfig getAuthConfig() {
    return authConfig;
  }

  public void setAuthConfig(CreateReplicationRequestAuthConfig authConfig) {
    this.authConfig = authConfig;
  }

  public CreateReplicationRequestSslConfig getSslConfig() {
    return sslConfig;
  }

  public void setSslConfig(CreateReplicationRequestSslConfig sslConfig) {
    this.sslConfig = sslConfig;
  }

  public String getWorkerNodeName() {
    return workerNodeName;
  }

  public void setWorkerNodeName(String workerNodeName) {
    this.workerNodeName = workerNodeName;
  }

  public ReplicationStatus getStatus() {
    return status;
  }

  public void setStatus(ReplicationStatus status) {
    this.status = status;
  }

  public List<TableStatus> getTableStatuses() {
    return tableStatuses;
  }

  public void setTableStatuses(List<TableStatus> tableStatuses) {
    this.tableStatuses = tableStatuses;
  }

  public List<ReplicationError> getErrors() {
    return errors;
  }

  public void setErrors(List<ReplicationError> errors) {
    this.errors = errors;
  }

  public Integer getFstProgress() {
    return fstProgress;
  }

  public void setFstProgress(Integer fstProgress) {
    this.fstProgress = fstProgress;
  }
}
