package org.renvano.gmc.api.client.connector.ignite3.message;

import java.util.UUID;

/**
 * Snapshot creation response.
 * @param snapshotId Snapshot ID.
 */
public record SnapshotCreateResponse(UUID snapshotId) {
}
