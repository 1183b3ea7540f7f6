package org.renvano.gmc.dto.cluster;

import java.util.Set;

/**
 * Edition of a monitored cluster.
 */
public enum ClusterEdition {
    /** Apache Ignite 3. */
    APACHE_IGNITE_3,

    /** RenvaNo 9 (edition not known yet). */
    RENVANO_9,

    /** RenvaNo 9 Community. */
    RENVANO_9_COMMUNITY,

    /** RenvaNo 9 Enterprise. */
    RENVANO_9_ENTERPRISE,

    /** RenvaNo 9 Ultimate. */
    RENVANO_9_ULTIMATE;

    /** Names of the editions built on Apache Ignite 3. */
    public static final Set<String> AI3_BASED_EDITIONS = Set.of(
        APACHE_IGNITE_3.name(),
        RENVANO_9.name(),
        RENVANO_9_COMMUNITY.name(),
        RENVANO_9_ENTERPRISE.name(),
        RENVANO_9_ULTIMATE.name()
    );
}
