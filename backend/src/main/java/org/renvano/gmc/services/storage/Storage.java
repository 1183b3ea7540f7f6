package org.renvano.gmc.services.storage;

import java.io.IOException;
import java.util.Optional;

import org.springframework.core.io.Resource;

/**
 * Interface that defines methods for working with storage.
 */
public interface Storage {
    /**
     * Saves the resource to the storage.
     *
     * @param resource Resource
     * @return Resource unique ID in storage
     */
    public String store(Resource resource) throws IOException;

    /**
     * Removes file from the storage by ID.
     *
     * @param storageKey Resource ID in storage
     * @return True if delete is successful
     */
    public boolean remove(String storageKey) throws IOException;

    /**
     * Reads resource from storage by its ID.
     *
     * @param storageKey Resource ID in storage
     * @return Resource
     */
    public Optional<Resource> getResource(String storageKey);
}
