package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.db.migration.ClearSessionsMigration;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * This migration clears stored user sessions.
 */
@Component
public class Version20210818 extends ClearSessionsMigration {
    /**
     * Creates Ignite migration.
     *
     * @param ignite The ignite client.
     */
    protected Version20210818(@Qualifier("USERS_IGNITE") GccProxy ignite) {
        super(ignite);
    }
}
