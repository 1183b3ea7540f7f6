package org.renvano.gmc.resource;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.renvano.gmc.Stomp;

/** The owner of a personal cluster shares it with users; the name validations of the share dialog. */
class ClusterShareTest extends AbstractResourceTest {
    /** The owner shares the cluster with a user by e-mail; the user then reaches the cluster's attached-only routes. */
    @Test
    void ownerSharesClusterWithUser() throws Exception {
        String owner = newUser();
        String friend = newUser();
        Browser ob = signIn(owner, PWD);
        Browser fb = signIn(friend, PWD);
        UUID clusterId = UUID.randomUUID();

        try (Stomp agent = attach(ob, clusterId)) {
            String attachedOnly = "/api/v1/query/" + clusterId + "/query-sessions-all";

            assertThat(fb.send("GET", attachedOnly, null, null).statusCode()).isEqualTo(403);
            assertThat(ob.json("POST", "/api/v1/clusters/" + clusterId + "/share",
                "{\"names\":[\"" + friend + "\",\"nobody-" + UUID.randomUUID() + "@test.local\"]}").body())
                .isEqualTo("{\"failed\":[]}");
            assertThat(fb.send("GET", attachedOnly, null, null).statusCode()).isEqualTo(200);
        }
    }

    /** Only the owner of a personal cluster may share it; the names list may not be empty. */
    @Test
    void onlyOwnerShares() throws Exception {
        Browser ob = signIn(newUser(), PWD);
        Browser stranger = signIn(newUser(), PWD);
        UUID clusterId = UUID.randomUUID();

        try (Stomp agent = attach(ob, clusterId)) {
            assertThat(stranger.json("POST", "/api/v1/clusters/" + clusterId + "/share",
                "{\"names\":[\"" + ADMIN + "\"]}").statusCode()).isEqualTo(403);
            assertThat(ob.json("POST", "/api/v1/clusters/" + clusterId + "/share", "{\"names\":[]}").statusCode())
                .isEqualTo(400);
        }
    }

    /** An existing e-mail is a valid invite and a user share target; an unknown name is neither. */
    @Test
    void validations() {
        String user = newUser();
        Browser b = signIn(ADMIN, PWD);
        String unknown = "nobody-" + UUID.randomUUID() + "@test.local";

        assertThat(b.send("GET", "/api/v1/validations/invite?name=" + user, null, null).body())
            .isEqualTo("{\"valid\":true}");
        assertThat(b.send("GET", "/api/v1/validations/invite?name=" + unknown, null, null).body())
            .isEqualTo("{\"valid\":false}");
        assertThat(b.send("GET", "/api/v1/validations/share?name=" + user, null, null).body())
            .isEqualTo("{\"valid\":true,\"type\":\"USER\"}");
        assertThat(b.send("GET", "/api/v1/validations/share?name=" + unknown, null, null).body())
            .isEqualTo("{\"valid\":false,\"type\":null}");
    }
}
