/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client,
 * webclient flavour): model "RestoreCommand" of the GridGain 9 stand-in.
 */
package org.apache.ignite.rest.client.model;

import java.util.List;
import java.util.UUID;

/**
 * Snapshot restore command.
 */
public class RestoreCommand {
  /** Snapshot to restore. */
  private UUID snapshotId;

  /** Tables to restore, all if empty. */
  private List<String> tableNames;

  public RestoreCommand snapshotId(UUID snapshotId) {
    this.snapshotId = snapshotId;
    return this;
  }

  public UUID getSnapshotId() {
    return snapshotId;
  }

  public RestoreCommand tableNames(List<String> tableNames) {
    this.tableNames = tableNames;
    return this;
  }

  public List<String> getTableNames() {
    return tableNames;
  }
}
