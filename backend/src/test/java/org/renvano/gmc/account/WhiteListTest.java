/*
 * Drives the whitelist endpoints over HTTP as admin and reads the stored rows straight from the
 * repository. The user id is random, so no earlier rows can exist for it. The PUT answering 200
 * shows that no account with that id is needed.
 */
package org.renvano.gmc.account;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.renvano.gmc.AbstractAppTest;
import org.renvano.gmc.feature.dto.UserFeature;
import org.renvano.gmc.feature.repository.UserFeatureRepository;
import org.springframework.beans.factory.annotation.Autowired;

/** Feature whitelist per user. */
class WhiteListTest extends AbstractAppTest {
    /** Stored whitelist. */
    @Autowired
    private UserFeatureRepository repo;

    /** A feature is added to and removed from a user's whitelist; an unknown feature is refused. */
    @Test
    void addAndRemoveFeature() {
        Browser admin = signIn(ADMIN, PWD);
        UUID user = UUID.randomUUID();

        assertThat(admin.send("PUT", "/api/v1/whitelist/user/" + user + "/feature/" + FEATURE, null, null).statusCode())
            .isEqualTo(200);
        // containsExactly also proves that the PUT stored a single row for the feature.
        assertThat(repo.findByUserId(user)).extracting(UserFeature::getFeature).containsExactly(FEATURE);

        // An unknown feature name must be refused with any status from 400 up.
        assertThat(admin.send("PUT", "/api/v1/whitelist/user/" + user + "/feature/no-such-feature", null, null)
            .statusCode()).isGreaterThanOrEqualTo(400);

        assertThat(admin.send("DELETE", "/api/v1/whitelist/user/" + user + "/feature/" + FEATURE, null, null)
            .statusCode()).isEqualTo(200);
        // After the DELETE, no row remains for the user.
        assertThat(repo.findByUserId(user)).isEmpty();
    }
}
