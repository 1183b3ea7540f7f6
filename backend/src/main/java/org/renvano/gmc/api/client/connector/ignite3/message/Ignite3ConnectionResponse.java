package org.renvano.gmc.api.client.connector.ignite3.message;

import jakarta.annotation.Nullable;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Ignite 3 connection response DTO.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class Ignite3ConnectionResponse {
  /** Connection ID. */
  private UUID connectionId;

  /** Cluster ID. */
  @Nullable private UUID clusterId;

  /** Cluster name. */
  @Nullable private String clusterName;

  /** Online flag. */
  private boolean online;
}
