package org.renvano.gmc.api.client.connector.ignite3.message;

import jakarta.annotation.Nullable;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.renvano.gmc.dto.cluster.ClusterEdition;

/**
 * Attach cluster response DTO.
 */
@Data
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
public class AttachClusterResponse {
  /** Connection ID. */
  @Nullable private UUID connectionId;

  /** Cluster ID. */
  @Nullable private UUID clusterId;

  /** Cluster name. */
  @Nullable private String clusterName;

  /** Cluster edition. */
  private ClusterEdition edition;
}
