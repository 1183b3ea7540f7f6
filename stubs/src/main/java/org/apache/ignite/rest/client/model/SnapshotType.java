/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client,
 * webclient flavour): model "SnapshotType" of the GridGain 9 stand-in.
 */
package org.apache.ignite.rest.client.model;

/**
 * Snapshot type.
 */
public enum SnapshotType {
  /** Full snapshot. */
  FULL,
  /** Incremental snapshot. */
  INCREMENTAL;
}
