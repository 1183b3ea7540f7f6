/*
 * Per-node partition details; the state string is validated against LocalPartitionStatus.
 */
package org.renvano.gmc.dto.gg9.table;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import lombok.Data;
import lombok.experimental.Accessors;

import org.renvano.gmc.annotation.EnumValidator;

@Data
@Accessors(chain = true)
public class LocalPartition {
    private int partitionId;
    /**
     * Lombok names the getter isPrimaryPartition(), which Jackson would read as primaryPartition;
     * this annotation keeps the "is" prefix in JSON.
     */
    @JsonProperty("isPrimaryPartition")
    private boolean isPrimaryPartition;
    @Nullable
    private Long estimatedRows;

    @EnumValidator(enumClazz = LocalPartitionStatus.class)
    private String partitionState;
}
