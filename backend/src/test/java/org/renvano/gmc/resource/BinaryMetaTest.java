package org.renvano.gmc.resource;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.renvano.gmc.dto.action.ActionRequest;
import org.renvano.gmc.dto.action.ActionStatus;
import org.renvano.gmc.repositories.action.ActionRequestRepository;
import org.springframework.beans.factory.annotation.Autowired;

/** Binary metadata files uploaded by a user or by an agent running an action, stored once per resource id. */
class BinaryMetaTest extends AbstractResourceTest {
    /** Action requests. */
    @Autowired
    private ActionRequestRepository actReqRepo;

    /** A signed-in user uploads a .bin file; it is then downloadable; a second upload to the same id is refused. */
    @Test
    void userUploadsBinaryMeta() throws Exception {
        Browser b = signIn(ADMIN, PWD);
        UUID resId = UUID.randomUUID();

        assertThat(b.send("POST", "/api/v1/binary-meta/resources", MULTIPART, body(resId, "meta.bin")).statusCode())
            .isEqualTo(200);
        assertThat(download(resId.toString()).body()).isEqualTo("BIN".getBytes());

        HttpResponse<String> again = b.send("POST", "/api/v1/binary-meta/resources", MULTIPART, body(resId, "meta.bin"));

        assertThat(again.statusCode()).isEqualTo(500);
        assertThat(again.body()).contains("already exists");
    }

    /** Only .bin files are taken. */
    @Test
    void otherExtensionRefused() {
        UUID resId = UUID.randomUUID();
        HttpResponse<String> res = signIn(ADMIN, PWD).send("POST", "/api/v1/binary-meta/resources", MULTIPART,
            body(resId, "meta.txt"));

        assertThat(res.body()).contains("Unsupported binary meta file extension");
        assertThat(rsrcExists(resId)).isFalse();
    }

    /**
     * The internal route takes the id of a running action request instead of a session (actions themselves are
     * refused while unlicensed, so the request is stored here as the action service stores it).
     */
    @Test
    void internalUploadByRunningAction() throws Exception {
        UUID running = UUID.randomUUID();
        UUID done = UUID.randomUUID();

        actReqRepo.save(running, new ActionRequest().setId(running).setStatus(ActionStatus.RUNNING)
            .setTimestamp(System.currentTimeMillis()));
        actReqRepo.save(done, new ActionRequest().setId(done).setStatus(ActionStatus.COMPLETED));

        UUID r1 = UUID.randomUUID();
        UUID r2 = UUID.randomUUID();
        UUID r3 = UUID.randomUUID();

        assertThat(internal(null, r1)).isEqualTo(403);
        assertThat(internal(done.toString(), r2)).isEqualTo(403);
        assertThat(internal(UUID.randomUUID().toString(), r3)).isEqualTo(403);
        assertThat(internal(running.toString(), r1)).isEqualTo(200);
        assertThat(rsrcExists(r1)).isTrue();
        assertThat(rsrcExists(r2) || rsrcExists(r3)).isFalse();
    }

    /** @return Status of an upload to the internal route, as an agent sends it (no session, no CSRF). */
    private int internal(String actionReqId, UUID resId) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://localhost:" + port +
            "/api/v1/internal/binary-meta/resources")).header("Content-Type", MULTIPART)
            .POST(HttpRequest.BodyPublishers.ofString(body(resId, "meta.bin")));

        if (actionReqId != null)
            req.header("X-ACTION-REQUEST-ID", actionReqId);

        return HttpClient.newHttpClient().send(req.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /** @return Whether the resource is stored. */
    private boolean rsrcExists(UUID resId) {
        try {
            return download(resId.toString()).statusCode() == 200;
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return Upload body. */
    private static String body(UUID resId, String fileName) {
        return multipart(part("request", null, "application/json", "{\"resourceId\":\"" + resId + "\"}"),
            part("file", fileName, "application/octet-stream", "BIN"));
    }
}
