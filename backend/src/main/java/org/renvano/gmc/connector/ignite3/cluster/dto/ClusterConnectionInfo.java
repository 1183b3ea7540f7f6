/*
 * Holds one cluster's connection state; Lombok generates accessors, equals and toString, and
 * setters return this so calls can chain.
 */
package org.renvano.gmc.connector.ignite3.cluster.dto;

import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

import org.renvano.gmc.dto.cluster.ClusterEdition;

/**
 * Aggregated cluster connection info data object.
 */
@Data
@Accessors(chain = true)
public class ClusterConnectionInfo {
    private UUID clusterId;
    private long lastConnectionUpdate;
    private boolean connected;
    private ClusterEdition edition;
    /**
     * Null until set, since no default is assigned.
     */
    private Set<String> features;
    private boolean init;
}
