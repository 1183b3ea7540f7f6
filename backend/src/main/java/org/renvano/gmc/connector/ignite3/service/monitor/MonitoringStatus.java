package org.renvano.gmc.connector.ignite3.service.monitor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.renvano.gmc.dto.cluster.ClusterEdition;
import org.renvano.internal.license.LicenseFeature;

/**
 * Holds monitoring statuses for each {@link Monitor}
 */
@ToString
@Accessors(chain = true)
public class MonitoringStatus {
    public static final String CONNECTION_MONITOR = "connectionMonitor";
    
    public static final String CLUSTER_INFO_MONITOR = "clusterInfoMonitor";
    
    public static final String TOPOLOGY_MONITOR = "topologyMonitor";
    
    public static final String GLOBAL_PARTITION_STATES_MONITOR = "globalPartitionStatesMonitor";
    
    public static final String LOCAL_PARTITION_STATES_MONITOR = "localPartitionStatesMonitor";
    
    public static final String ZONE_MONITOR = "zoneMonitor";
    
    public static final String TABLE_INFOS_MONITOR = "tableInfosMonitor";
    
    public static final String SNAPSHOT_OPERATIONS_MONITOR = "snapshotOperationsMonitor";
    
    public static final String METRICS_MONITOR = "metricsMonitor";
    
    public static final String DEPLOYMENT_UNITS_MONITOR = "deploymentUnitsMonitor";
    
    public static final String REPLICATIONS_MONITOR = "replicationsMonitor";
    
    /** Cluster Id. */
    @Getter
    private final UUID clusterId;
    
    /** Monitoring statuses. */
    private final Map<String, Boolean> monitorStatus;
    
    /** All known by connector monitors. */
    private final Set<String> knownMonitors = Set.of(
        CONNECTION_MONITOR,
        CLUSTER_INFO_MONITOR,
        TOPOLOGY_MONITOR,
        GLOBAL_PARTITION_STATES_MONITOR,
        LOCAL_PARTITION_STATES_MONITOR,
        ZONE_MONITOR,
        TABLE_INFOS_MONITOR,
        SNAPSHOT_OPERATIONS_MONITOR,
        METRICS_MONITOR,
        DEPLOYMENT_UNITS_MONITOR,
        REPLICATIONS_MONITOR);
    
    /** Cluster connection status. */
    @Getter
    @Setter
    private boolean connected;
    
    /** Cluster initialization flag. */
    @Getter
    @Setter
    private boolean initialized;
    
    /** Cluster RenvaNo edition. */
    @Getter
    @Setter
    private ClusterEdition edition;
    
    /** Cluster RenvaNo license features. */
    @Setter
    private Set<String> features;
    
    /**
     * Constructor.
     *
     * @param clusterId Cluster id
     */
    public MonitoringStatus(UUID clusterId) {
        this.clusterId = clusterId;
        this.monitorStatus = new HashMap<>();
    }
    
    /**
     * Updates monitor status to {@code success}.
     *
     * @param monitor Monitor name.
     * @return Updated monitor status.
     */
    public MonitoringStatus successMonitor(String monitor) {
        checkMonitor(monitor);
        
        monitorStatus.put(monitor, Boolean.TRUE);
        
        return this;
    }
    
    /**
     * Updates monitor status to {@code fail}.
     *
     * @param monitor Monitor name.
     * @return Updated monitor status.
     */
    public MonitoringStatus failMonitor(String monitor) {
        checkMonitor(monitor);
        
        monitorStatus.put(monitor, Boolean.FALSE);
        
        return this;
    }
    
    /**
     * Returns status of the monitor.
     *
     * @param monitor Monitor name.
     * @return {@code true} if monitor succeeded, {@code false} if it failed or has no status.
     */
    public boolean getMonitorStatus(String monitor) {
        checkMonitor(monitor);
        
        return monitorStatus.getOrDefault(monitor, false);
    }
    
    /**
     * Checks if cluster contains monitor.
     *
     * @param monitor Monitor name.
     * @return {@code true} if monitor exists.
     */
    public boolean containsMonitor(String monitor) {
        checkMonitor(monitor);
        
        return monitorStatus.containsKey(monitor);
    }
    
    /**
     * Checks if cluster is a RenvaNo 9 cluster.
     *
     * @return True if GG 9, false otherwise.
     */
    public boolean isRenvaNo9Cluster() {
        return edition != ClusterEdition.APACHE_IGNITE_3;
    }
    
    /**
     * Checks if some feature is unavailable on the cluster.
     *
     * @param feature Feature to check.
     * @return Return {@code true} if feature unavailable.
     */
    public boolean isFeatureUnavailable(LicenseFeature feature) {
        return !features.contains(feature.name());
    }
    
    /**
     * Checks if monitor is exists.
     *
     * @param monitor Monitor name.
     */
    private void checkMonitor(String monitor) {
        if (!knownMonitors.contains(monitor))
            throw new IllegalArgumentException(String.format("Unknown monitor[name=%s].", monitor));
    }
}
