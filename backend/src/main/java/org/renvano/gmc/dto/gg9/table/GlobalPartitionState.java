/*
 * Carries one partition's id, schema, table and zone with its state as text; Lombok generates
 * accessors, with setters returning this for chaining.
 */
package org.renvano.gmc.dto.gg9.table;

import lombok.Data;
import lombok.experimental.Accessors;

import org.renvano.gmc.annotation.EnumValidator;

@Data
@Accessors(chain = true)
public class GlobalPartitionState {
    private int partitionId;
    private String schemaName;
    private String tableName;
    private String zoneName;

    /**
     * Stored as a String, not the enum; the annotation ties its allowed values to
     * GlobalPartitionStatus.
     */
    @EnumValidator(enumClazz = GlobalPartitionStatus.class)
    private String partitionState;
}
