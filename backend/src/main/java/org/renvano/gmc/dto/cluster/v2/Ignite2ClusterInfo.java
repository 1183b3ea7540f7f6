package org.renvano.gmc.dto.cluster.v2;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;
import org.renvano.gmc.dto.cluster.BaselineInfo;

/**
 * Information about an Ignite 2 cluster, reported by its agent.
 */
@Data
@NoArgsConstructor
@SuperBuilder(toBuilder = true)
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Ignite2ClusterInfo extends ClusterInfo {
    /** Is cluster active. */
    private boolean active;

    /** Number of server nodes. */
    private int serverNodesCount;

    /** Is persistence enabled. */
    private boolean persistenceEnabled;

    /** Is security enabled. */
    private boolean secure;

    /** Are snapshots enabled. */
    private boolean snapshotsEnabled;

    /** Is point in time recovery enabled. */
    private boolean pntInTimeRecoveryEnabled;

    /** Is tracing enabled. */
    private boolean tracingEnabled;

    /** Is {@code ManagedDeploymentSpi} enabled. */
    private boolean managedDeploymentSpiEnabled;

    /** Is {@code EventDrivenServiceProcessor} enabled. */
    private boolean eventDrivenServiceProcessorEnabled;

    /** Is {@code PriorityQueueSpi} enabled. */
    private boolean priorityQueueSpiEnabled;

    /** Baseline parameters. */
    private BaselineInfo baselineParameters;
}
