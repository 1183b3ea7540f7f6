/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * model of the "InitCommand" schema of the Apache Ignite 3.1.0 REST API.
 */
package org.apache.ignite.rest.client.model;

import java.util.List;

/**
 * Cluster initialization configuration (plus the licence GridGain 9 takes at init).
 */
public class InitCommand {
  /** Metastorage RAFT group nodes. */
  private List<String> metaStorageNodes;

  /** Cluster management group nodes. */
  private List<String> cmgNodes;

  /** Name of the cluster. */
  private String clusterName;

  /** Cluster configuration in HOCON. */
  private String clusterConfiguration;

  /** Licence (GridGain 9 only). */
  private String license;

  public InitCommand metaStorageNodes(List<String> metaStorageNodes) {
    this.metaStorageNodes = metaStorageNodes;
    return this;
  }

  public List<String> getMetaStorageNodes() {
    return metaStorageNodes;
  }

  public InitCommand cmgNodes(List<String> cmgNodes) {
    this.cmgNodes = cmgNodes;
    return this;
  }

  public List<String> getCmgNodes() {
    return cmgNodes;
  }

  public InitCommand clusterName(String clusterName) {
    this.clusterName = clusterName;
    return this;
  }

  public String getClusterName() {
    return clusterName;
  }

  public InitCommand clusterConfiguration(String clusterConfiguration) {
    this.clusterConfiguration = clusterConfiguration;
    return this;
  }

  public String getClusterConfiguration() {
    return clusterConfiguration;
  }

  public InitCommand license(String license) {
    this.license = license;
    return this;
  }

  public String getLicense() {
    return license;
  }
}
