package org.renvano.gmc.resource;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.renvano.gmc.dto.resource.ResourceMetadata;
import org.renvano.gmc.dto.resource.ResourceType;
import org.renvano.gmc.resource.repository.ResourceMetadataRepository;
import org.renvano.gmc.resource.service.ResourceService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.core.io.ByteArrayResource;

/** Node logs uploaded into one archive per resource id, downloaded; the rules of the stored resources. */
class StoredResourceTest extends AbstractResourceTest {
    /** Resource service. */
    @Autowired
    private ResourceService rsrcSrvc;

    /** Resource metadata. */
    @Autowired
    private ResourceMetadataRepository metaRepo;

    /**
     * A cluster (no browser session) uploads twice to one id: one node_logs.zip; a file of the same name replaces the
     * older one.
     */
    @Test
    void logsUploadedAndDownloaded() throws Exception {
        Browser b = new Browser();
        String resId = UUID.randomUUID().toString();

        assertThat(b.send("PUT", "/api/v1/cluster-logs/" + resId, MULTIPART, multipart(
            part("files", "a.log", "text/plain", "a1"), part("files", "b.log", "text/plain", "b1"))).statusCode())
            .isEqualTo(200);
        assertThat(b.send("PUT", "/api/v1/cluster-logs/" + resId, MULTIPART, multipart(
            part("files", "a.log", "text/plain", "a2"))).statusCode()).isEqualTo(200);

        HttpResponse<byte[]> res = download(resId);

        assertThat(res.statusCode()).isEqualTo(200);
        assertThat(res.headers().firstValue("Content-Disposition").orElse("")).contains("node_logs.zip");
        assertThat(unzip(res.body())).isEqualTo(Map.of("a.log", "a2", "b.log", "b1"));
    }

    /** An unknown resource is not found. */
    @Test
    void unknownIsNotFound() throws Exception {
        assertThat(download(UUID.randomUUID().toString()).statusCode()).isEqualTo(404);
    }

    /** The cleanup removes logs older than their TTL (14 days) and keeps types without cleanup (artifacts). */
    @Test
    void expiredLogsRemoved() throws Exception {
        long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15);
        String log = save(ResourceType.LOG, old);
        String fresh = save(ResourceType.LOG, System.currentTimeMillis());
        String artifact = save(ResourceType.DEPLOYMENT_ARTIFACT, old);

        // Past the scheduler lock: the scheduled run of the same job may hold it.
        ((ResourceService)AopTestUtils.getUltimateTargetObject(rsrcSrvc)).clearExpiredResources();

        assertThat(rsrcSrvc.getResourceMetadata(log)).isEmpty();
        assertThat(rsrcSrvc.getResource(log)).isEmpty();
        assertThat(rsrcSrvc.getResourceMetadata(fresh)).isPresent();
        assertThat(rsrcSrvc.getResourceMetadata(artifact)).isPresent();
    }

    /** @return Id of a new resource of the type, created at the time. */
    private String save(ResourceType type, long createdAt) throws Exception {
        String id = UUID.randomUUID().toString();
        ResourceMetadata m = rsrcSrvc.saveResource(id, new ByteArrayResource("x".getBytes()), "f", UUID.randomUUID(), type);

        metaRepo.save(id, new ResourceMetadata(id, m.getFileName(), m.getAccountId(), createdAt, m.getSize(), m.getType()));

        return id;
    }

    /** @return Entries of a ZIP archive: name to text. */
    static Map<String, String> unzip(byte[] body) throws Exception {
        Map<String, String> res = new HashMap<>();

        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                res.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }

        return res;
    }
}
