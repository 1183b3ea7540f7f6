package org.renvano.gmc.resource;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.renvano.gmc.AbstractAppTest;
import org.renvano.gmc.Stomp;

/** Helpers of the resource-area tests: users, multipart bodies, STOMP sessions, a GG8 cluster attached by its agent. */
abstract class AbstractResourceTest extends AbstractAppTest {
    /** Multipart boundary. */
    static final String BOUNDARY = "b0undary";

    /** Multipart content type. */
    static final String MULTIPART = "multipart/form-data; boundary=" + BOUNDARY;

    /** @return A new user registered by the admin (password {@link #PWD}). */
    String newUser() {
        String email = newEmail();

        assertThat(signIn(ADMIN, PWD).json("PUT", "/api/v1/admin/users",
            "{\"email\":\"" + email + "\",\"password\":\"" + PWD + "\"}").statusCode()).isEqualTo(200);

        return email;
    }

    /** @return Multipart part (file when {@code fileName} is set). */
    static String part(String name, String fileName, String type, String content) {
        return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"" +
            (fileName == null ? "" : "; filename=\"" + fileName + "\"") + "\r\nContent-Type: " + type + "\r\n\r\n" +
            content + "\r\n";
    }

    /** @return Multipart body of the parts. */
    static String multipart(String... parts) {
        return String.join("", parts) + "--" + BOUNDARY + "--\r\n";
    }

    /** @return Response of a download of a stored resource, with no session (as the connector and agents fetch). */
    HttpResponse<byte[]> download(String resId) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create("http://localhost:" + port + "/api/v1/resources/download/" + resId)).build(),
            HttpResponse.BodyHandlers.ofByteArray());
    }

    /** @return STOMP session of the agent of a GG8 cluster. */
    Stomp agent(UUID clusterId) throws Exception {
        return Stomp.connect(port, "/agents",
            Map.of("Cluster-Id", clusterId.toString(), "Cluster-Secret", "s-" + clusterId, "Agent-Version", "1.0.2"));
    }

    /**
     * The agent reports its cluster and asks for a token, the user attaches the cluster with it.
     *
     * @return Agent session, still open (the cluster is online while it is).
     */
    Stomp attach(Browser user, UUID clusterId) throws Exception {
        Stomp agent = agent(clusterId);

        agent.send("/app/agent/cluster/" + clusterId, "{\"id\":\"" + clusterId +
            "\",\"tag\":\"gg8\",\"edition\":\"ULTIMATE\",\"versions\":[\"8.9.0\"],\"active\":true,\"serverNodesCount\":1}");

        int status = 0;

        // The cluster info is saved asynchronously: until it is, attaching fails; each subscription gives a new token.
        for (int i = 0; i < 10 && status != 200; i++) {
            agent.subscribe("/topic/agent/cluster/" + clusterId + "/token");

            String tok = agent.next("/topic/agent/cluster/" + clusterId + "/token");

            status = user.send("PUT", "/api/v1/clusters/" +
                Base64.getEncoder().encodeToString(tok.getBytes(StandardCharsets.UTF_8)), null, null).statusCode();
        }

        assertThat(status).isEqualTo(200);

        return agent;
    }
}
