/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client,
 * webclient flavour): model "SnapshotOperationType" of the GridGain 9 stand-in.
 */
package org.apache.ignite.rest.client.model;

/**
 * Snapshot operation type.
 */
public enum SnapshotOperationType {
  /** Snapshot creation. */
  CREATE,
  /** Snapshot restore. */
  RESTORE,
  /** Snapshot deletion. */
  DELETE;
}
