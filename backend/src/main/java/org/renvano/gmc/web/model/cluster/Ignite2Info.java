package org.renvano.gmc.web.model.cluster;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.dto.cluster.BaselineInfo;

/** Extra information about cluster with Ignite v2.*/
@Data
@Accessors(chain = true)
public class Ignite2Info implements Info {
    /** Is cluster active? */
    private boolean active;
    /** Baseline size. */
    private long baselineSize;
    /** Client nodes. */
    private long clientNodes;
    /** Server nodes. */
    private long serverNodes;
    /** DR data center ID. */
    private Byte drDcId;
    /** Ignite configuration information. */
    private Configuration configuration;

    /** Ignite configuration flags. */
    @Data
    @Accessors(chain = true)
    public static class Configuration {
        private boolean persistenceEnabled;

        private boolean secure;

        /** Whether snapshots are enabled. */
        private boolean snapshotsEnabled;

        /** Whether point in time recovery is enabled. */
        private boolean pointInTimeRecoveryEnabled;

        /** Is tracing configured or no. */
        private boolean tracingConfigured;

        /** Is {@code ManagedDeploymentSpi.class} enabled? */
        private boolean managedDeploymentSpiEnabled;

        /** Is {@code EventDrivenServiceProcessor.class} enabled? */
        private boolean eventDrivenServiceProcessorEnabled;

        /** Is {@code PriorityQueueSpi.class} enabled? */
        private boolean priorityQueueSpiEnabled;

        /** Baseline related parameters. */
        private BaselineInfo baselineParameters;

        /** Is tracing enabled. */
        private boolean tracingEnabled;

        /** Is metrics enabled. */
        private boolean metricsEnabled;

        /** Is compute enabled. */
        private boolean computeEnabled;

        /** If running queries is enabled */
        private boolean isRunningQueriesEnabled;

        /** If DR sender feature is enabled */
        private boolean drSender;

        /** If DR receiver feature is enabled */
        private boolean drReceiver;

        /** {@inheritDoc} */
        @Override public String toString() {
            return S.toString(Configuration.class, this);
        }
    }
}
