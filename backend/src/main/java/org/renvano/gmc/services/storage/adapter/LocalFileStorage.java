/*
 * Stores resources as files in a "content" directory under the Ignite work directory, each named
 * by a random UUID key. The constructor resolves the directory once; store writes a resource's
 * stream to a new file and returns its key, which remove and getResource resolve against the same
 * directory.
 */
package org.renvano.gmc.services.storage.adapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.UUID;

import org.apache.ignite.IgniteCheckedException;
import org.apache.ignite.internal.util.typedef.internal.U;
import org.renvano.gmc.services.storage.Storage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * A simple implementation of storage that works with files
 * which are located in a special content directory.
 */
@Component
public class LocalFileStorage implements Storage {
    /** Logger. */
    private static final Logger log = LoggerFactory.getLogger(LocalFileStorage.class);

    /** Content directory. */
    private static final String CONTENT_DIRECTORY = "content";

    /** Storage directory. */
    private final File storageDir;

    /**
     * Constructor.
     */
    public LocalFileStorage() throws IgniteCheckedException {
        storageDir = U.resolveWorkDirectory(U.defaultWorkDirectory(), CONTENT_DIRECTORY, false);

        // Logs only when this call created the directory; if it already exists, mkdir is skipped.
        if (!storageDir.exists() && storageDir.mkdir()) {
            if (log.isInfoEnabled())
                log.info("Content directory initialized [path={}].", CONTENT_DIRECTORY);
        }
    }

    /** {@inheritDoc} */
    @Override public String store(Resource file) throws IOException {
        // Generate file ID
        String id = UUID.randomUUID().toString();

        // Store file to the content directory
        try (InputStream in = file.getInputStream()) {
            // Without copy options this throws if a file with this name already exists.
            Files.copy(in, Paths.get(storageDir.getAbsolutePath(), id));
        }

        // The UUID is the only handle to the stored file.
        return id;
    }

    /** {@inheritDoc} */
    @Override public boolean remove(String storageKey) throws IOException {
        Path path = Paths.get(storageDir.getAbsolutePath(), storageKey);

        // A missing key throws, so deleteIfExists returns false only if the file disappears
        // between this check and the delete.
        if (!Files.exists(path))
            throw new IOException("File " + storageKey + " is not found.");

        return Files.deleteIfExists(path);
    }

    /** {@inheritDoc} */
    @Override public Optional<Resource> getResource(String storageKey) {
        // Returns a present Optional even for an unknown key; callers check the resource's
        // exists().
        return Optional.of(new FileSystemResource(Paths.get(storageDir.getAbsolutePath(), storageKey)));
    }
}
