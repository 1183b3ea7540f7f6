/*
 * Snapshot kinds; the EnumValidator on SnapshotCreateRequest's snapshotType references this enum.
 */
package org.renvano.gmc.api.client.connector.ignite3.message;

public enum SnapshotType {
  FULL,
  INCREMENTAL
}
