/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * model of the "DeploymentStatus" schema of the Apache Ignite 3.1.0 REST API.
 */
package org.apache.ignite.rest.client.model;

/**
 * Status of deployment process.
 */
public enum DeploymentStatus {
  /** Uploading. */
  UPLOADING,
  /** Deployed. */
  DEPLOYED,
  /** Obsolete. */
  OBSOLETE,
  /** Removing. */
  REMOVING;
}
