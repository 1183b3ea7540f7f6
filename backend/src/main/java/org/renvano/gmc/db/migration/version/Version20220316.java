/*
 * Drops the ClusterStatistic table through the users Ignite client. IF EXISTS makes a rerun a
 * no-op, and no exception is caught here.
 */
package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class Version20220316 extends AbstractMigration {
    /**
     * @param ignite Ignite client.
     */
    protected Version20220316(@Qualifier("USERS_IGNITE") GccProxy ignite) {
        super(ignite);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        executeSql("DROP TABLE IF EXISTS ClusterStatistic");
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Replace cluster statistics with cluster sessions.";
    }
}
