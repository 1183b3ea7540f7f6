/*
 * Holds the outcome of one monitoring run for one cluster. It records per-monitor success or
 * failure under a fixed set of names, along with cluster facts (connected, initialized, edition,
 * features, version) that monitors fill in through chained setters as the run goes on. Every
 * per-monitor method rejects a name outside the known set with IllegalArgumentException. The
 * result map is a plain HashMap with no locking.
 */
package org.renvano.gmc.connector.monitor;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.lang.String.format;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.renvano.gmc.dto.cluster.ClusterEdition;
import org.renvano.internal.license.LicenseFeature;

/**
 * Class to collect results of monitoring a single cluster.
 */
@lombok.ToString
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

    @lombok.Getter
    private final UUID clusterId;

    /**
     * A missing key means the monitor did not report, which is different from a stored FALSE.
     */
    private final Map<String, Boolean> monitorStatus;

    /**
     * The allow-list for checkMonitor; Set.of makes it immutable.
     */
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
        REPLICATIONS_MONITOR
    );

    /**
     * MonitoringService reads this after the connection monitor to decide whether the chain
     * continues.
     */
    @lombok.Getter
    @lombok.Setter
    @lombok.experimental.Accessors(chain = true)
    private boolean connected;

    /**
     * When false after the cluster info monitor, MonitoringService skips all later monitors.
     */
    @lombok.Getter
    @lombok.Setter
    @lombok.experimental.Accessors(chain = true)
    private boolean initialized;

    @lombok.Getter
    @lombok.Setter
    @lombok.experimental.Accessors(chain = true)
    private ClusterEdition edition;

    /**
     * There is no getter. isFeatureUnavailable dereferences this set, so it must be set before
     * that call or a NullPointerException follows.
     */
    @lombok.Setter
    @lombok.experimental.Accessors(chain = true)
    private Set<String> features;

    @lombok.Getter
    @lombok.Setter
    @lombok.experimental.Accessors(chain = true)
    private String version;

    public MonitoringStatus(UUID clusterId) {
        this.clusterId = clusterId;

        monitorStatus = new HashMap<>();
    }

    public MonitoringStatus successMonitor(String monitor) {
        checkMonitor(monitor);

        monitorStatus.put(monitor, TRUE);

        return this;
    }

    public MonitoringStatus failMonitor(String monitor) {
        checkMonitor(monitor);

        monitorStatus.put(monitor, FALSE);

        return this;
    }

    /**
     * Unreported monitors read as false here; use containsMonitor to tell "not run" apart from
     * "failed".
     */
    public boolean getMonitorStatus(String monitor) {
        checkMonitor(monitor);

        return monitorStatus.getOrDefault(monitor, false);
    }

    /**
     * @param monitor Monitor name.
     * @return {@code True} if monitor status is registered, {@code false} otherwise.
     */
    public boolean containsMonitor(String monitor) {
        checkMonitor(monitor);

        return monitorStatus.containsKey(monitor);
    }

    /**
     * Return {@code true} if NOT an Apache Ignite cluster.
     */
    public boolean isRenvaNo9Cluster() {
        // A null edition also returns true, since null != APACHE_IGNITE_3.
        return edition != ClusterEdition.APACHE_IGNITE_3;
    }

    /**
     * @param feature Feature to verify.
     * @return {@code True} if feature is absent at cluster, {@code false} otherwise.
     */
    public boolean isFeatureUnavailable(LicenseFeature feature) {
        // Matches the enum constant's name() against the feature name strings stored in the set.
        return !features.contains(feature.name());
    }

    private void checkMonitor(String monitor) {
        // Guards every per-monitor accessor, so a misspelled name fails fast instead of silently
        // reading or writing an unknown key.
        if (!knownMonitors.contains(monitor))
            throw new IllegalArgumentException(format("Unknown monitor[name=%s].", monitor));
    }
}
