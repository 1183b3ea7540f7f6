package org.renvano.gmc.services.storage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.ignite.IgniteCheckedException;
import org.apache.ignite.internal.util.typedef.internal.U;
import org.renvano.gmc.dto.resource.ResourceMetadata;
import org.renvano.gmc.repositories.ResourceMetadataRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * Resource service that provides the following functionality:
 * <ul>
 *     <li>storage of resources in the storage</li>
 *     <li>formation of a metadata object for archive resources</li>
 * </ul>
 *
 * <p>
 * The registry has a special method for working with archives.
 * It is based on the <a href="https://commons.apache.org/proper/commons-compress/examples.html">Apache Compress library</a> and
 * works according to the following scheme:
 * <ol>
 *     <li>a single archive with the {@code .zip} extension is created in the temporary directory</li>
 *     <li>resources are added to the created archive in a single-threaded mode</li>
 *     <li>Upon completion of the archive, it is transferred to the storage</li>
 *     <li>metadata about the resulting resource is formed and stored in the registry</li>
 * </ol>
 */
@Component
public class ResourceService {
    /** Logger. */
    private static final Logger log = LoggerFactory.getLogger(ResourceService.class);

    /** Temporary directory. */
    private static final String TMP_QUERY_DIRECTORY = "tmp/resources";

    /** Metadata repository. */
    private final ResourceMetadataRepository metadataRepo;

    /** Service used to store resources. */
    private final Storage storage;

    /** Executor that saves resources. */
    private final ExecutorService storageExecutor = Executors.newSingleThreadExecutor();

    /** Directory for temporary files. */
    private final File tmpDir;

    /**
     * Constructor.
     *
     * @param storage Storage used to save content
     * @param metadataRepo Metadata repository used to persists metadata
     */
    public ResourceService(Storage storage, ResourceMetadataRepository metadataRepo) throws IgniteCheckedException {
        this.metadataRepo = metadataRepo;
        this.storage = storage;

        tmpDir = U.resolveWorkDirectory(U.defaultWorkDirectory(), TMP_QUERY_DIRECTORY, false);

        if (!tmpDir.exists() && tmpDir.mkdir()) {
            if (log.isInfoEnabled())
                log.info("Temporary directory for resources initialized [path={}].", TMP_QUERY_DIRECTORY);
        }
    }

    /**
     * Creates a ZIP-archive from resources and sends it to storage.
     *
     * <p>
     * All passed resources are added to a new archive of ZIP format.
     * The created archive is then given to the storage and the temporary file is deleted.
     * </p>
     *
     * <p>
     * Stores metadata of the archive in the repository
     * along with a human-readable archive name,
     * information about the archive's owner,
     * information about the time the archive was created,
     * and archive size.
     * </p>
     *
     * <p>
     * The actual archiving is done in a single thread {@link #storageExecutor},
     * which is created in this class.
     * </p>
     *
     * @param ownerAccountId Owner account id
     * @param archiveName Archive name
     * @param resources List of resources
     * @return Resource metadata
     * @throws IllegalArgumentException If the list of resources is empty.
     */
    public CompletableFuture<ResourceMetadata> saveResourcesAsArchive(UUID ownerAccountId,
        String archiveName,
        List<Resource> resources
    ) {
        if (resources.isEmpty())
            throw new IllegalArgumentException("An empty list of resources cannot be saved.");

        CompletableFuture<ResourceMetadata> fut = new CompletableFuture<>();

        storageExecutor.submit(() -> {
            try {
                // Map resources to archive
                Resource archive = createArchive(resources);

                long size = archive.getFile().length();

                String fullArchiveName = archiveName + ".zip";

                // Save archive to storage
                String storageKey = storage.store(archive);

                // Delete temporary file.
                Files.delete(archive.getFile().toPath());

                // Generate metadata
                ResourceMetadata metadata = new ResourceMetadata(storageKey,
                    fullArchiveName,
                    ownerAccountId,
                    System.currentTimeMillis(),
                    size
                );

                // Save to repo
                metadataRepo.save(metadata.getId(), metadata);

                fut.complete(metadata);
            }
            catch (Exception e) {
                log.error("Failed to save the file [ownerId=" + ownerAccountId + ", archiveName="
                    + archiveName + "].", e);

                fut.completeExceptionally(e);
            }
        });

        return fut;
    }

    /**
     * Creates one ZIP-archive based on the given resources.
     *
     * <p>
     * This method creates using the Apache Compress library.
     * It creates a single archive named randomly using {@link UUID} class.
     * After creating an archive, the archive is loaded with resources one by one.
     * </p>
     *
     * <p>
     * <strong>Warning!</strong> The created archive must be deleted manually.
     * </p>
     *
     * @param resources Resources
     * @return ZIP -archive full of resources
     */
    private Resource createArchive(List<Resource> resources) throws IOException, ArchiveException {
        // Create temporary file for archive
        String randomFileName = UUID.randomUUID() + ".zip";
        File archivePath = new File(tmpDir.getAbsolutePath(), randomFileName);

        // Prepare archive
        try (
            OutputStream archiveStream = new FileOutputStream(archivePath);
            ArchiveOutputStream archive = new ArchiveStreamFactory().createArchiveOutputStream("zip", archiveStream)
        ) {
            for (Resource res : resources) {
                // Add a new archive entry
                archive.putArchiveEntry(new ZipArchiveEntry(res.getFilename()));

                // Copy resource content to the archive
                try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(res.getFile()))) {
                    U.copy(input, archive);

                    // Finish the current entry
                    archive.closeArchiveEntry();
                }
            }

            // Finalize archive
            archive.finish();
        }

        return new FileSystemResource(archivePath);
    }

    /**
     * Finds resource metadata by ID.
     *
     * @param id Resource ID
     * @return Resource metadata
     */
    public Optional<ResourceMetadata> getResourceMetadata(String id) {
        return metadataRepo.findById(id);
    }

    /**
     * Finds resource in the storage by ID.
     *
     * @param id Resource ID
     * @return Resource
     */
    public Optional<Resource> getResource(String id) {
        return storage.getResource(id);
    }
}
