package org.renvano.gmc.dto.cluster.v2;

import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;
import org.apache.ignite.internal.util.tostring.GridToStringExclude;
import org.renvano.gmc.ignite3.eventlog.dto.EventlogConfiguration;

/**
 * Information about an Ignite 3 / RenvaNo 9 cluster, reported by a connector.
 */
@Data
@NoArgsConstructor
@SuperBuilder(toBuilder = true)
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true, exclude = "basicAuthenticationToken")
public class Ignite3ClusterInfo extends ClusterInfo {
    /** Cluster id reported by the cluster itself. */
    private UUID clusterId;

    /** Is the cluster connected to its connector. */
    private boolean connected;

    /** Is the cluster initialized. */
    private boolean init;

    /** Is security enabled. */
    private Boolean securityEnabled;

    /** Is encryption enabled. */
    private Boolean encryptionEnabled;

    /** Active encryption provider. */
    private String encryptionActiveProvider;

    /** Is metrics monitoring enabled. */
    private boolean metricsMonitoringEnabled;

    /** License expiration date in milliseconds. */
    private Long licenseExpirationDate;

    /** License features. */
    private List<String> licenseFeatures;

    /** Event log configuration. */
    private EventlogConfiguration eventConfiguration;

    /** Id of the connector that serves the cluster. */
    private UUID connectorId;

    /** Name of the connector that serves the cluster. */
    private String connectorName;

    /** REST URL of the cluster. */
    private String restUrl;

    /** Client connector addresses. */
    private List<String> clientAddresses;

    /** Is TLS enabled for client connections. */
    private Boolean clientTlsEnabled;

    /** User name used to connect. */
    private String username;

    /** Basic authentication header value. */
    @GridToStringExclude
    private String basicAuthenticationToken;

    /** Duration after which a query is shown as running, in milliseconds. */
    private long runningQueriesDuration;
}
