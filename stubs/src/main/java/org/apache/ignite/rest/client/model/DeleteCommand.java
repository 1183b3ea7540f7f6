/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client,
 * webclient flavour): model "DeleteCommand" of the GridGain 9 stand-in.
 */
package org.apache.ignite.rest.client.model;

import java.util.UUID;

/**
 * Snapshot delete command.
 */
public class DeleteCommand {
  /** Snapshot to delete. */
  private UUID snapshotId;

  public DeleteCommand snapshotId(UUID snapshotId) {
    this.snapshotId = snapshotId;
    return this;
  }

  public UUID getSnapshotId() {
    return snapshotId;
  }
}
