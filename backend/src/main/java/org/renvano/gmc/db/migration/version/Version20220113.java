package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Migration to change a cache mode. Replaces {@code Trace} cache with partitioned.
 * User caches will be replicated.
 */
@Slf4j
@Component
public class Version20220113 extends CacheSchemaMigration {
    /** The traces Ignite client. */
    protected final GccProxy traceIgnite;

    /**
     * Creates Ignite migration.
     *
     * @param userIgnite The user's Ignite client.
     * @param traceIgnite The Ignite traces client.
     * @param cacheProvider The utility class to get Ignite caches or tables objects.
     */
    protected Version20220113(@Qualifier("USERS_IGNITE") GccProxy userIgnite,
                              @Qualifier("TRACES_IGNITE") GccProxy traceIgnite,
                              GccCacheProxyFactory cacheProvider) {
        super(userIgnite, cacheProvider);
        this.traceIgnite = traceIgnite;
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Convert the Trace cache to a partitioned cache and user caches to replicated caches." +
                " Updates all partitioned caches backups configuration";
    }

    /** {@inheritDoc} */
    @Override public void up() {
        tableMigration(traceIgnite, "Trace");
        tableMigration(ignite, "Account");
        tableMigration(ignite, "AttachedCluster");
        tableMigration(ignite, "ClusterInfo");
        tableMigration(ignite, "NodeConfiguration");
        tableMigration(ignite, "NotificationConfiguration");
        tableMigration(ignite, "ProviderAccount");
        tableMigration(ignite, "ResourceMetadata");
        tableMigration(ignite, "Team");
        tableMigration(ignite, "TeamMember");
        tableMigration(ignite, "Workspace");
        tableMigration(ignite, "WorkspaceGroup");
        tableMigration(ignite, "ScanQuery");
        tableMigration(ignite, "SqlQuery");
    }
}
