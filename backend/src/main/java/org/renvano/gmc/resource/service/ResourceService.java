/*
 * Stores resources in a Storage backend and records their metadata in a repository under the same
 * storage key, so reads, removals and expiry act on both together. Archive requests run on one
 * single-threaded executor. Each one fetches the archive stored under the request id, rebuilds it
 * with the new entries as a temporary ZIP under the work directory, saves it back under that id
 * and deletes the temporary file. A scheduled, cluster-locked job removes expired resources of
 * certain types in batches, taking each type's cutoff from its configured TTL.
 */
package org.renvano.gmc.resource.service;

import com.google.common.io.ByteStreams;

import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Clock;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.ignite.IgniteCheckedException;
import org.apache.ignite.internal.util.typedef.internal.U;
import org.renvano.gmc.common.WorkDirResolver;
import org.renvano.gmc.dto.resource.ResourceMetadata;
import org.renvano.gmc.dto.resource.ResourceType;
import org.renvano.gmc.log.dto.ArchivedResource;
import org.renvano.gmc.resource.config.ResourceProperties;
import org.renvano.gmc.resource.repository.ResourceMetadataRepository;
import org.renvano.gmc.resource.storage.Storage;
import org.renvano.gmc.utils.CollectionUtils;
import org.renvano.gmc.utils.EachCallLogging;
import org.renvano.gmc.utils.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class ResourceService {

    private static final String TMP_DIRECTORY = "tmp/resources";

    /**
     * Only these types are swept by clearExpiredResources; resources saved with any other type or
     * a null type stay until removed explicitly.
     */
    private static final EnumSet<ResourceType> CLEAR_RSRC_TYPES =
        EnumSet.of(ResourceType.LOG, ResourceType.BINARY_META, ResourceType.QUERY_EXPORT);

    /**
     * Each query in clearResources fetches at most this many ids, so expired resources are deleted
     * in chunks of 100.
     */
    private static final int CLEAR_RSRC_BATCH_SIZE = 100;

    private final ResourceMetadataRepository metadataRepo;

    private final Storage storage;

    private final Clock clock;

    private final ResourceProperties rsrcProps;

    /**
     * One thread runs every archive task, so two requests for the same archive id run one after
     * the other instead of both reading the same old archive.
     */
    private final ExecutorService storageExecutor = Executors.newSingleThreadExecutor();

    private File tmpDir;

    @Autowired
    private WorkDirResolver workDirResolver;

    /**
     * Must run before createArchive, which writes its files into tmpDir.
     */
    @PostConstruct
    public void init() throws IgniteCheckedException {
        tmpDir = workDirResolver.resolveWorkDirSubPath(TMP_DIRECTORY);

        // The message is logged only when the directory was missing and mkdir succeeded; an
        // existing directory is reused without logging.
        if (!tmpDir.exists() && tmpDir.mkdir() && log.isInfoEnabled())
            log.info("Temporary directory for resources initialized [path={}].", TMP_DIRECTORY);
    }

    /**
     * Save resource to storage and store its metadata.
     * @return Saved resource metadata.
     */
    public ResourceMetadata saveResource(
        String storageKey,
        Resource rsrc,
        String fileName,
        UUID ownerAccountId,
        @Nullable ResourceType type
    ) throws IOException {
        // The content is stored before the metadata is written, so if storing throws, no metadata
        // is saved for this key.
        storage.store(storageKey, rsrc);

        ResourceMetadata metadata = new ResourceMetadata(
            storageKey,
            fileName,
            ownerAccountId,
            clock.millis(),
            rsrc.contentLength(),
            type != null ? type.name() : null
        );
        // The metadata id is the storage key, which lets removeResource and removeResources delete
        // both parts with one id.
        metadataRepo.save(metadata.getId(), metadata);

        return metadata;
    }

    /**
     * Add resources to an archive asynchronously.
     *
     * @param reqId Id of the archive save request.
     * @param ownerAccId owner id.
     * @param archiveName The name of the archive.
     * @param resources Resources to be saved to the archive.
     * @param type ResourceType.
     * @return Future with saved archive metadata.
     */
    public CompletableFuture<ResourceMetadata> addResourcesToArchive(
        UUID reqId,
        UUID ownerAccId,
        String archiveName,
        List<Resource> resources,
        @Nullable ResourceType type
    ) {
        // The check runs on the caller's thread before anything is queued, so an empty list throws
        // directly instead of returning a future.
        if (resources.isEmpty())
            throw new IllegalArgumentException("An empty list of resources cannot be saved.");

        CompletableFuture<ResourceMetadata> fut = new CompletableFuture<>();

        storageExecutor.submit(() -> {
            try {
                // If an archive already exists under the request id, its entries are merged with
                // the new ones; otherwise a fresh ZIP holds only the given resources.
                Resource archive = getResource(reqId.toString())
                    .map(src -> updateArchive(src, resources))
                    .orElseGet(() -> createArchive(resources));

                ResourceMetadata meta = saveResource(reqId.toString(), archive, archiveName, ownerAccId, type);

                // Both paths yield a new file in tmpDir, which is deleted once stored; if saving
                // throws, this line is skipped.
                Files.delete(archive.getFile().toPath());

                fut.complete(meta);
            }
            catch (Exception e) {
                // Any failure is logged and passed to the future, so callers see it only through
                // the returned future.
                log.error("Failed to save the file [ownerId=" + ownerAccId + ", archiveName=" + archiveName + "].", e);

                fut.completeExceptionally(e);
            }
        });

        return fut;
    }

    /**
     * Create ZIP archive with specified resources.
     *
     * @param resources Resources to be included to the archive.
     * @return Created archive.
     */
    private Resource createArchive(List<Resource> resources) {
        // A random name keeps repeated archives from colliding in the shared temporary directory.
        String randomFileName = UUID.randomUUID() + ".zip";
        File file = new File(tmpDir.getAbsolutePath(), randomFileName);

        try (
            FileOutputStream out = new FileOutputStream(file);
            ArchiveOutputStream<ZipArchiveEntry> archive = new ArchiveStreamFactory().createArchiveOutputStream(ArchiveStreamFactory.ZIP, out)
        ) {
            for (Resource res : resources) {
                // Each entry is named after the resource's filename.
                archive.putArchiveEntry(new ZipArchiveEntry(res.getFilename()));

                try (BufferedInputStream input = new BufferedInputStream(res.getInputStream())) {
                    U.copy(input, archive);

                    archive.closeArchiveEntry();
                }
            }

            // finish writes the ZIP central directory, so the resource is wrapped only once the
            // archive is complete.
            archive.finish();

            return new FileSystemResource(file);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds new resources to existing archive.
     *
     * @param archive Existing archive.
     * @param resources List of resources to be added to the archive.
     * @return Updated archive.
     */
    private Resource updateArchive(Resource archive, List<Resource> resources) {
        try (ArchiveInputStream<?> src = new ArchiveStreamFactory().createArchiveInputStream(ArchiveStreamFactory.ZIP, archive.getInputStream())) {
            // Existing entries whose names match an incoming resource are dropped, so new content
            // replaces old. E.g. the archive holds a.log and b.log and the new resources are b.log
            // and c.log: the result holds the new b.log, c.log and a.log.
            Set<String> fileNames =  CollectionUtils.mapToSet(resources, Resource::getFilename);

            ArchiveEntry entry;

            while ((entry = src.getNextEntry()) != null) {
                if (!fileNames.contains(entry.getName()))
                    resources.add(new ArchivedResource(entry.getName(), ByteStreams.toByteArray(src)));
            }

            // The merged list is written to a new temporary ZIP; the stored source archive is only
            // read.
            return createArchive(resources);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Load resource metadata.
     * @return Resource metadata.
     */
    public Optional<ResourceMetadata> getResourceMetadata(String id) {
        return metadataRepo.findById(id);
    }

    /**
     * Load resource metadata.
     * @return List of resource metadata.
     */
    public List<ResourceMetadata> getResourceMetadata(Set<String> ids) {
        // The ids are copied into a sorted set before the lookup, and the found entries are
        // collected into a list.
        return StreamSupport.stream(metadataRepo.findAllById(CollectionUtils.toTreeSet(ids)).spliterator(), false)
            .collect(Collectors.toList());
    }

    /**
     * Load resource from storage.
     * @return Resource.
     */
    public Optional<Resource> getResource(String id) {
        return storage.getResource(id);
    }

    /**
     * Remove resource and associated metadata.
     */
    public void removeResource(String id) throws IOException {
        // If removing from storage throws, the metadata is not deleted.
        storage.remove(id);
        metadataRepo.deleteById(id);
    }

    /**
     * Remove resources and associated metadata.
     */
    public void removeResources(Collection<String> ids) throws IOException {
        storage.removeAll(ids);
        metadataRepo.deleteAllById(ids);
    }

    /**
     * Clear expired files data.
     */
    @Scheduled(fixedDelayString = "${control.resource.clear-expired-resources.interval-millis:43200000}") // 12 hour
    @SchedulerLock(
        name = "clearExpiredResources",
        lockAtMostFor = "${control.resource.clear-expired-resources.lock-at-most-for:30m}"
    )
    @EachCallLogging
    public void clearExpiredResources() {
        // One timestamp for all types keeps the cutoffs of a run consistent. E.g. now 1,000,000
        // and a TTL of 600,000 give a cutoff of 400,000, and resources created before it are
        // removed.
        final long nowMillis = clock.millis();

        for (ResourceType type : CLEAR_RSRC_TYPES) {
            long createdAt = nowMillis - rsrcProps.ttl(type);

            // A failure for one type is logged and the loop moves on to the next type.
            ExceptionUtils.doSafe(() -> clearResources(type, createdAt), e -> log.error(e.getMessage(), e));
        }
    }

    private void clearResources(ResourceType type, long createdAt) throws IOException {
        List<String> ids;

        // Repeats until a query returns no ids; each pass deletes what it found, so the next query
        // returns the following batch. The final empty batch still goes through removeResources
        // before the loop ends.
        do {
            ids = metadataRepo.findIdByTypeLessThenCreatedAtWithLimit(type.name(), createdAt, CLEAR_RSRC_BATCH_SIZE);

            removeResources(ids);
        } while (!ids.isEmpty());
    }
}
