/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client,
 * webclient flavour): model "ReplicationStatus" of the GridGain 9 stand-in.
 */
package org.apache.ignite.rest.client.model;

/**
 * Status of a replication or of one of its tables.
 */
public enum ReplicationStatus {
  /** Replicating. */
  REPLICATING,
  /** Stopped. */
  STOPPED,
  /** Failed. */
  FAILED;
}
