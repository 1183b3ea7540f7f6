/*
 * Lombok data holder for one zone's settings in a cluster, with chained setters.
 */
package org.renvano.gmc.dto.gg9.table;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Zone {
    private UUID clusterId;
    private String zoneName;
    private int partitions;
    private int replicas;

    /**
     * Lombok names the accessors isDefault() and setDefault(), so Jackson would infer the property
     * name default without this annotation.
     */
    @JsonProperty("isDefault")
    private boolean isDefault;
    private String nodesFilter;

    private int autoAdjustScaleUp;
    private int autoAdjustScaleDown;
}
