/*
 * A migration step that runs the base class's table migration on the compute grid for three tables
 * in turn: QuerySession, TaskSessionAttribute and QueryWatcher.
 */
package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Recreate QuerySession, TaskSessionAttribute with new indexes and inline sizes for affinity keys.
 */
@Component
public class Version20230530 extends CacheSchemaMigration {
    /** Target Ignite to recreate tables. */
    private final GccProxy computeIgnite;

    /** Constructor. */
    protected Version20230530(
        @Qualifier("USERS_IGNITE") GccProxy ignite,
        @Qualifier("COMPUTE_IGNITE") GccProxy computeIgnite,
        GccCacheProxyFactory cacheProxyFactory
    ) {
        super(ignite, cacheProxyFactory);

        // The users grid goes to the base class; every tableMigration call in up() targets this
        // compute grid instead.
        this.computeIgnite = computeIgnite;
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // The tables are handled one after another, so if one call throws, the tables after it are
        // left as they were.
        tableMigration(computeIgnite, "QuerySession");

        tableMigration(computeIgnite, "TaskSessionAttribute");

        tableMigration(computeIgnite, "QueryWatcher");
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Recreate QuerySession, TaskSessionAttribute with new indexes and inline sizes for affinity keys.";
    }
}
