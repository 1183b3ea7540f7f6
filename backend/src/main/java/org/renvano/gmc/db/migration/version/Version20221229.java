/*
 * Sets the name of every team whose type is GLOBAL to "Global Team" with one parameterized SQL
 * update.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.dto.team.TeamType;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Rename global team.
 */
@Component
@Slf4j
public class Version20221229 extends AbstractMigration {
    /**
     * @param usersIgnite Cluster connection proxy.
     */
    protected Version20221229(@Qualifier("USERS_IGNITE") GccProxy usersIgnite) {
        super(usersIgnite);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // Parameters bind in order: the new name to the first placeholder and the enum value to
        // the second. Teams of any other type are untouched.
        executeSql("UPDATE team SET name=? WHERE type=?", "Global Team", TeamType.GLOBAL);
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Rename global team.";
    }
}
