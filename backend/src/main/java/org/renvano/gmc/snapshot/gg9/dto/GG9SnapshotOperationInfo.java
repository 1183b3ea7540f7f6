package org.renvano.gmc.snapshot.gg9.dto;

import java.util.List;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.apache.ignite.rest.client.model.SnapshotOperationType;
import org.renvano.gmc.annotation.EnumValidator;

/**
 * Class from Renvano 9 cluster endpoint.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@Accessors(chain = true)
public class GG9SnapshotOperationInfo {

    /** Operation id. */
    UUID operationId;

    /** Operation. */
    @EnumValidator(enumClazz = SnapshotOperationType.class)
    String operation;

    /** Status. */
    @EnumValidator(enumClazz = SnapshotStatus.class)
    String status;

    /** Start time epoch. */
    long startTimeEpochMilli;

    /** Target snapshot id. */
    UUID targetSnapshotId;

    /** Parent snapshot id. */
    UUID parentSnapshotId;

    /** Table names. */
    List<String> tableNames;

    /** Description. */
    String description;

    /** Node name. */
    String nodeName;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GG9SnapshotOperationInfo.class, this);
    }
}
