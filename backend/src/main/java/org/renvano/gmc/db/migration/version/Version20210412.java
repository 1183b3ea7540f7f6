package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.repositories.AlertRepository;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The migration updates all alert objects.
 */
@Component
public class Version20210412 extends AbstractMigration {
    /** The alerts repository. */
    private final AlertRepository alertRepo;

    /**
     * Creates migration.
     *
     * @param ignite The ignite client.
     * @param alertRepo The alerts repository.
     */
    protected Version20210412(@Qualifier("USERS_IGNITE") GccProxy ignite, AlertRepository alertRepo) {
        super(ignite);

        this.alertRepo = alertRepo;
    }

    /** {@inheritDoc} */
    @Override public void up() {
        alertRepo.saveAll(alertRepo.findAll());
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Update alert objects.";
    }
}
