package org.renvano.gmc.dto.gg9.table;

import jakarta.annotation.Nullable;

import lombok.Data;
import lombok.experimental.Accessors;

import org.renvano.gmc.annotation.EnumValidator;

/**
 * Local partition state.
 */
@Data
@Accessors(chain = true)
public class LocalPartitionState {
    /** Node name. */
    private String nodeName;

    /** Partition id. */
    private int partitionId;

    /** Table name. */
    private String tableName;

    /** Schema name. */
    private String schemaName;

    /** Zone name. */
    private String zoneName;

    /** Estimated rows. */
    @Nullable
    private Long estimatedRows;

    /** State name. */
    @EnumValidator(enumClazz = LocalPartitionStatus.class)
    private String partitionState;
}
