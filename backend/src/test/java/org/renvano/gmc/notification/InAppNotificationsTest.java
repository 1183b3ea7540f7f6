/*
 * Covers in-app notifications from creation by the admin, aimed at an account or at a cluster, to
 * the user's per-user STOMP destination. Each subscription first delivers the user's full list,
 * and every read-state change or deletion is seen as a new full list. Users are registered fresh
 * through the admin endpoint, so a list holds only what the test created.
 */
package org.renvano.gmc.notification;

import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.Stomp;

import static org.assertj.core.api.Assertions.assertThat;

/** In-app notifications created by an admin, listed and acknowledged by the user. */
class InAppNotificationsTest extends AbstractNotificationTest {
    /** User destination of the notifications. */
    private static final String TOPIC = "/user/topic/notifications";

    /** Admin notifies a user; the user lists it, reads it, marks all read; the admin deletes it. */
    @Test
    void notifyListAcknowledge() throws Exception {
        Browser admin = signIn(ADMIN, PWD);
        String email = newUser(admin);
        // The create request names its target by account id, not by e-mail.
        UUID accId = ((Account)accounts.loadUserByUsername(email)).getId();

        JsonNode created = read(admin.json("POST", "/api/v1/notifications",
            "{\"accountId\":\"" + accId + "\",\"title\":\"Upgrade\",\"message\":\"Tonight at 22:00\"}").body());
        assertThat(created.get("createdNotificationCount").asInt()).isEqualTo(1);
        // This id is used for the per-notification PATCH and DELETE below.
        String id = created.get("notificationId").asText();

        Browser user = signIn(email, PWD);

        try (Stomp stomp = browserStomp(email, PWD)) {
            stomp.subscribe(TOPIC);
            // A new user has exactly the one notification just created, still unread.
            JsonNode list = read(stomp.next(TOPIC));
            assertThat(list).hasSize(1);
            assertThat(list.get(0).get("title").asText()).isEqualTo("Upgrade");
            assertThat(list.get(0).get("read").asBoolean()).isFalse();

            // The PATCH answers 204 with no body; the new state arrives as a fresh list on the
            // topic, hence the next read after each PATCH.
            assertThat(user.json("PATCH", "/api/v1/notifications/" + id, "{\"read\":true}").statusCode()).isEqualTo(204);
            assertThat(read(stomp.next(TOPIC)).get(0).get("read").asBoolean()).isTrue();

            // The read flag can be cleared again, not only set.
            assertThat(user.json("PATCH", "/api/v1/notifications/" + id, "{\"read\":false}").statusCode()).isEqualTo(204);
            assertThat(read(stomp.next(TOPIC)).get(0).get("read").asBoolean()).isFalse();

            // PATCH on the collection with no body marks every notification read.
            assertThat(user.send("PATCH", "/api/v1/notifications", null, null).statusCode()).isEqualTo(204);
            assertThat(read(stomp.next(TOPIC)).get(0).get("read").asBoolean()).isTrue();
        }

        assertThat(admin.send("DELETE", "/api/v1/notifications/" + id, null, null).statusCode()).isEqualTo(204);

        // A new session's first list shows the deletion.
        try (Stomp stomp = browserStomp(email, PWD)) {
            stomp.subscribe(TOPIC);
            assertThat(read(stomp.next(TOPIC))).isEmpty();
        }
    }

    /** A cluster notification goes to the accounts of the cluster; users may not create one; unknown ids refused. */
    @Test
    void targetsAndRefusals() throws Exception {
        Browser admin = signIn(ADMIN, PWD);
        // The cluster is attached to the admin, so its accounts are expected to be just one,
        // matching the count below.
        UUID cid = attachCluster("in-app");

        JsonNode created = read(admin.json("POST", "/api/v1/notifications",
            "{\"clusterId\":\"" + cid + "\",\"title\":\"Node left\",\"message\":\"node 2 left\"}").body());
        assertThat(created.get("createdNotificationCount").asInt()).isEqualTo(1);

        // A cluster id that does not exist is refused.
        assertThat(admin.json("POST", "/api/v1/notifications",
            "{\"clusterId\":\"" + UUID.randomUUID() + "\",\"title\":\"t\",\"message\":\"m\"}").statusCode())
            .isGreaterThanOrEqualTo(400);

        Browser user = signIn(newUser(admin), PWD);
        // Only the admin may create notifications.
        assertThat(user.json("POST", "/api/v1/notifications", "{\"title\":\"t\",\"message\":\"m\"}").statusCode()).isEqualTo(403);
        // The cluster notification went to the admin's account, so this user may not change it.
        assertThat(user.json("PATCH", "/api/v1/notifications/" + created.get("notificationId").asText(), "{\"read\":true}")
            .statusCode()).isGreaterThanOrEqualTo(400);
    }

    /** @return E-mail of a new user registered by the admin. */
    private String newUser(Browser admin) {
        // A fresh address per call keeps registrations from clashing across tests.
        String email = newEmail();

        assertThat(admin.json("PUT", "/api/v1/admin/users",
            "{\"email\":\"" + email + "\",\"password\":\"" + PWD + "\",\"firstName\":\"Ann\",\"lastName\":\"Lee\"}")
            .statusCode()).isEqualTo(200);

        return email;
    }
}
