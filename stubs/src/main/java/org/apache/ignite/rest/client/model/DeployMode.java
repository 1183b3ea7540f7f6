/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * model of the "deployMode" schema of the Apache Ignite 3.1.0 REST API.
 */
package org.apache.ignite.rest.client.model;

/**
 * Initial set of nodes to deploy.
 */
public enum DeployMode {
  /** Majority of the cluster nodes. */
  MAJORITY,
  /** All cluster nodes. */
  ALL;

  /**
   * @param value Name of a constant.
   * @return The constant.
   */
  public static DeployMode fromValue(String value) {
    return valueOf(value);
  }
}
