package org.renvano.gmc.api.client.connector.ignite3.message;

import java.util.List;

import org.renvano.gmc.annotation.EnumValidator;
import org.jetbrains.annotations.Nullable;

/**
 * Snapshot creation request.
 * @param snapshotType Snapshot type.
 * @param tableNames Table names.
 * @param creationTime Creation time.
 */
public record SnapshotCreateRequest(@EnumValidator(enumClazz = SnapshotType.class) String snapshotType,
  List<String> tableNames,
  @Nullable Long creationTime
) {
}
