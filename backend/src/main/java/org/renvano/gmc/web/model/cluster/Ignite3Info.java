package org.renvano.gmc.web.model.cluster;

import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/** Extra information about cluster with Ignite v3.*/
@Data
@Accessors(chain = true)
public class Ignite3Info implements Info {
    /** Whether security is enabled or no. */
    private Boolean securityEnabled;

    /** Whether encryption is enabled or no. */
    private Boolean encryptionEnabled;

    /** Whether metrics monitoring is enabled or no. */
    private Boolean metricsMonitoringEnabled;

    /** Whether running queries monitoring is enabled or no. */
    private Boolean runningQueriesMonitoringEnabled;

    /** Active encryption provider.*/
    private String encryptionActiveProvider;

    /** License expiration date. */
    private String licenseExpirationDate;

    /** License features. */
    private List<String> licenseFeatures;

    /** Connector ID. */
    private UUID connectorId;

    /** Connector name. */
    private String connectorName;
}
