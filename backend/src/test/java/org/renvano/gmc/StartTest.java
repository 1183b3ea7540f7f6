package org.renvano.gmc;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.repositories.MigrationRepository;
import org.renvano.gmc.services.license.LicenseService;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.List;
import java.util.UUID;

/** The program starts with its embedded storage, applies its migrations and answers health. */
class StartTest extends AbstractAppTest {
    /** Migration records. */
    @Autowired
    private MigrationRepository migrationRepo;

    /** All migrations. */
    @Autowired
    private List<AbstractMigration> migrations;

    /** Licence. */
    @Autowired
    private LicenseService licenseSrvc;

    /** Health shows the four Ignite instances and the mail server up. */
    @Test
    void healthShowsIgnite() {
        HttpResponse<String> res = new Browser().send("GET", "/actuator/health", null, null);

        assertThat(res.statusCode()).isEqualTo(200);
        assertThat(res.body()).contains("\"status\":\"UP\"", "USERS_IGNITE", "METRICS_IGNITE", "TRACES_IGNITE", "COMPUTE_IGNITE", "\"mail\"");
    }

    /** Every versioned migration is recorded once the start is done. */
    @Test
    void migrationsRecorded() {
        long versioned = migrations.stream().filter(m -> !m.isRepeatable()).count();

        assertThat(versioned).isGreaterThan(50);
        assertThat(migrationRepo.count()).isEqualTo(versioned);
        assertThat(migrationRepo.findById("Version20221130")).isPresent();
    }

    /** Without an installed licence the licence stays violated. */
    @Test
    void unlicensed() {
        assertThat(licenseSrvc.violated(UUID.randomUUID())).isTrue();
    }
}
