package org.renvano.gmc.resource.storage;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

import org.springframework.core.io.Resource;

public interface Storage {

    /**
     * Saves resource to storage.
     * @param storageKey storage key
     * @return storage key.
     */
    String store(String storageKey, Resource file) throws IOException;

    /**
     * Saves resource to storage.
     * @return storage key.
     */
    default String store(Resource file) throws IOException {
        return store(UUID.randomUUID().toString(), file);
    }

    /**
     * Remove resource from storage.
     * @param storageKey storage key
     * @return true if success.
     */
    boolean remove(String storageKey) throws IOException;

    /**
     * Remove resources from storage.
     * @param storageKeys storage keys
     */
    void removeAll(Iterable<String> storageKeys) throws IOException;

    /**
     * Load resource.
     * @return resource.
     */
    Optional<Resource> getResource(String storageKey);

}
