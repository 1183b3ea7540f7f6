package org.renvano.gmc.api.client.connector.ignite3.message;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotBlank;

import java.util.List;

/**
 * Partition reset request.
 *
 * @param zoneName Zone name.
 * @param tableName Table name.
 * @param partitionIds Partition IDs.
 */
public record PartitionResetRequest(
  @NotBlank String zoneName,
  @Nullable String tableName,
  @Nullable List<Integer> partitionIds
) {
}
