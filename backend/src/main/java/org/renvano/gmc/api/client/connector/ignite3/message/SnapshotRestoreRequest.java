package org.renvano.gmc.api.client.connector.ignite3.message;

import java.util.List;

/**
 * Snapshot restore request.
 * @param tableNames Table names.
 */
public record SnapshotRestoreRequest(List<String> tableNames) {
}
