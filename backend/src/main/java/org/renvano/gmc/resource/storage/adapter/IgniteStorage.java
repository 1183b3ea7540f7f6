/*
 * Keeps resources as in-memory byte arrays in the Ignite cache ResourceCache by implementing the
 * Storage operations as default methods over a UUID-keyed repository. Every storage key is parsed
 * with UUID.fromString, so a key not in UUID form throws IllegalArgumentException before the cache
 * is touched.
 */
package org.renvano.gmc.resource.storage.adapter;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.resource.dto.IgniteResource;
import org.renvano.gmc.resource.storage.Storage;
import org.renvano.gmc.springdata.GccRepository;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

@RepositoryConfig(
    cacheName = "ResourceCache",

    // Cache is at USERS cluster.
    igniteInstance = "USERS_IGNITE"
)
public interface IgniteStorage extends Storage, GccRepository<IgniteResource, UUID> {

    @Override
    default String store(String storageKey, Resource rsrc) throws IOException {
        UUID id = UUID.fromString(storageKey);

        // Other resource types are read fully into memory and their stream closed, so the cached
        // entry holds the bytes themselves.
        if (!(rsrc instanceof ByteArrayResource)) {
            try (InputStream in = rsrc.getInputStream()) {
                rsrc = new ByteArrayResource(ByteStreams.toByteArray(in));
            }
        }

        save(id, new IgniteResource(id, rsrc));

        return storageKey;
    }

    @Override
    default boolean remove(String storageKey) throws IOException {
        UUID id = UUID.fromString(storageKey);

        // A null result counts as a missing entry and is thrown as IOException, so this method
        // returns true or throws, never false.
        if (deleteAndGetById(id) == null)
            throw new IOException("Failed to find resource by id: " + storageKey);

        return true;
    }

    @Override
    default void removeAll(Iterable<String> storageKeys) throws IOException {
        // All keys are parsed before any deletion, so one malformed key aborts the whole batch.
        List<UUID> ids = StreamSupport.stream(storageKeys.spliterator(), false)
            .map(UUID::fromString)
            .collect(Collectors.toList());

        deleteAllById(ids);
    }

    @Override
    default Optional<Resource> getResource(String storageKey) {
        UUID id = UUID.fromString(storageKey);

        // An unknown id yields an empty Optional rather than an exception.
        return findById(id).map(IgniteResource::getResource);
    }

}
