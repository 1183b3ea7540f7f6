/*
 * Reshapes the Ignite3ClusterInfo SQL table by adding a connected column and dropping the isActive
 * and isPersistenceEnabled columns. It returns early with a warning when the backing cache is
 * absent, and it treats SQL errors as a reason to skip the rest.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.internal.processors.query.IgniteSQLException;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.stereotype.Component;

/**
 * Version20241001 - migrate old Ignite3ClusterInfo entries.
 *
 */
@Slf4j
@Component
public class Version20241001 extends AbstractMigration {
    /**
     * @param ignite Ignite instance.
     */
    public Version20241001(GccProxy ignite) {
        super(ignite);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // The check is on the cache name Ignite3ClusterInfoCache, while the SQL below uses the
        // table name Ignite3ClusterInfo.
        if (!ignite.cacheNames().contains("Ignite3ClusterInfoCache")) {
            log.warn("Ignite3ClusterInfoCache does not exist, skip migration");
            return;
        }

        // The statements run in order, and the first IgniteSQLException stops the rest; if the ADD
        // fails, neither column is dropped. The IF EXISTS and IF NOT EXISTS clauses let a rerun
        // pass over work already done.
        try {
            executeSql("ALTER TABLE Ignite3ClusterInfo ADD COLUMN IF NOT EXISTS connected BOOLEAN");
            executeSql("ALTER TABLE Ignite3ClusterInfo DROP COLUMN IF EXISTS isActive");
            executeSql("ALTER TABLE Ignite3ClusterInfo DROP COLUMN IF EXISTS isPersistenceEnabled");
        }
        catch (IgniteSQLException ex) {
            // The exception is swallowed and logged only at debug level, so up() returns normally
            // and the skipped steps leave no trace at the default log level.
            if (log.isDebugEnabled())
                log.debug("The migration was skipped due the following exception.", ex);
        }
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Migrate old Ignite3ClusterInfo entries.";
    }
}
