package org.renvano.gmc.api.client.connector.ignite3.message;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotBlank;

import java.util.List;

/**
 * Partition restart request.
 *
 * @param zoneName Zone name.
 * @param tableName Table name.
 * @param partitionIds Partition IDs.
 * @param nodeNames Node names.
 */
public record PartitionRestartRequest(
  @NotBlank String zoneName,
  @Nullable String tableName,
  @Nullable List<Integer> partitionIds,
  @Nullable List<String> nodeNames
) {
}
