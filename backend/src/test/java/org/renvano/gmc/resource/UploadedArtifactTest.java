/*
 * Drives the uploaded-artifact routes of a cluster attached through its agent, whose STOMP session
 * stays open so the cluster stays online. A second STOMP session, signed in as the browser user,
 * subscribes to the cluster's uploaded-artifacts topic. After the initial list and after each
 * upload or delete, it receives the whole artifact list, so each change is followed by one next()
 * on that topic. Stored artifacts are checked through the session-less download helper.
 */
package org.renvano.gmc.resource;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.renvano.gmc.Stomp;

/** Code artifacts uploaded for a cluster, listed over STOMP, downloaded, deleted. */
class UploadedArtifactTest extends AbstractResourceTest {
    /** JSON. */
    private final ObjectMapper json = new ObjectMapper();

    /** Upload pushes the list; the artifact downloads by its coordinate; delete pushes the shorter list. */
    @Test
    void artifactsUploadedListedDeleted() throws Exception {
        String email = newUser();
        Browser b = signIn(email, PWD);
        UUID clusterId = UUID.randomUUID();
        String topic = "/topic/deployment/" + clusterId + "/uploaded-artifacts";

        // Both sessions are in try-with-resources, so the agent and browser connections close even
        // when an assertion fails.
        try (Stomp agent = attach(b, clusterId); Stomp browser = browserStomp(email, PWD)) {
            browser.subscribe(topic);
            // The current list arrives on subscribing, empty for a new cluster. It must be
            // consumed here so that the next message read is the list pushed by the upload.
            assertThat(browser.next(topic)).isEqualTo("[]");

            assertThat(upload(b, clusterId, "job.jar").statusCode()).isEqualTo(200);

            JsonNode list = json.readTree(browser.next(topic));
            assertThat(list.findValuesAsText("fileName")).containsExactly("job.jar");

            // The artifact id is the stored resource id, so downloading by it returns the "JAR"
            // bytes that upload() sent.
            String id = list.get(0).get("id").asText();
            assertThat(download(id).body()).isEqualTo("JAR".getBytes());
            assertThat(list.get(0).get("coordinate").asText()).isEqualTo("/api/v1/resources/download/" + id);

            assertThat(b.send("DELETE", "/api/v1/deployment/" + clusterId + "/uploaded-artifacts/" + id, null, null)
                .statusCode()).isEqualTo(200);
            // The delete pushes an empty list, and the stored file is gone too, as the 404 on
            // download shows.
            assertThat(browser.next(topic)).isEqualTo("[]");
            assertThat(download(id).statusCode()).isEqualTo(404);
        }
    }

    /** A file name is taken once per cluster. */
    @Test
    void duplicateNameRefused() throws Exception {
        Browser b = signIn(ADMIN, PWD);
        UUID clusterId = UUID.randomUUID();

        try (Stomp agent = attach(b, clusterId)) {
            assertThat(upload(b, clusterId, "a.jar").statusCode()).isEqualTo(200);

            HttpResponse<String> dup = upload(b, clusterId, "a.jar");
            // The same file name on the same cluster fails with status 500 and a message naming
            // the duplicate.
            assertThat(dup.statusCode()).isEqualTo(500);
            assertThat(dup.body()).contains("Deployment duplicated artifact name");
        }
    }

    /** @return Response of an artifact upload. */
    private HttpResponse<String> upload(Browser b, UUID clusterId, String fileName) {
        // Sends a single file part with the content "JAR", which the download checks compare
        // against.
        return b.send("POST", "/api/v1/deployment/" + clusterId + "/uploaded-artifacts", MULTIPART,
            multipart(part("uploaded-artifact-file", fileName, "application/java-archive", "JAR")));
    }
}
