/*
 * A migration step that drops six indexes by SQL: three on the traces grid and three on the users
 * grid held by the base class.
 */
package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Drop some old unused indexes.
 */
@Component
public class Version20230703 extends AbstractMigration {
    /** Target Ignite to drop indexes. */
    private final GccProxy traceIgnite;

    /** Constructor. */
    protected Version20230703(
        @Qualifier("USERS_IGNITE") GccProxy ignite,
        @Qualifier("TRACES_IGNITE") GccProxy traceIgnite
    ) {
        super(ignite);

        this.traceIgnite = traceIgnite;
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // IF EXISTS turns a missing index into a no-op, so the step can run against a grid that
        // never had that index.
        executeSql(traceIgnite, "DROP INDEX IF EXISTS span_id_idx;");
        executeSql(traceIgnite, "DROP INDEX IF EXISTS span_trace_id_idx;");
        executeSql(traceIgnite, "DROP INDEX IF EXISTS query_session_cluster_id;");

        // Calls without a grid argument go to the base class's users grid, not to the traces grid.
        executeSql("DROP INDEX IF EXISTS feature_config_cluster_id_idx;");
        executeSql("DROP INDEX IF EXISTS health_report_cluster_id_idx;");
        executeSql("DROP INDEX IF EXISTS attached_cluster_team_id_idx;");
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Drop unused indexes.";
    }
}
