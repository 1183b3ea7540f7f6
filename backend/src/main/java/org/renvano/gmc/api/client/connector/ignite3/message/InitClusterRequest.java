package org.renvano.gmc.api.client.connector.ignite3.message;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Initialize cluster request DTO.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class InitClusterRequest {
  /** Cluster name. */
  @NotBlank
  private String clusterName;
  /** CMG nodes. */
  @NotEmpty
  private List<String> cmgNodes;
  /** Meta storage nodes. */
  @NotEmpty
  private List<String> metaStorageNodes;
  /** License. */
  @NotNull
  private String license;
  /** Configuration list. */
  @Nullable
  private List<String> configList;
  /** Monitoring configuration, metrics monitoring enabled by default. */
  private UpdateMonitoringConfigurationRequest monitoringConfiguration =
    new UpdateMonitoringConfigurationRequest()
      .setMetricsMonitoring(new UpdateMonitoringConfigurationRequest.BaseMonitoringSettings().setEnabled(true));
}
