package org.renvano.gmc.resource.dto;

import java.io.IOException;
import java.util.UUID;

import lombok.NoArgsConstructor;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

/**
 * Resource content kept in the Ignite resource cache.
 */
@NoArgsConstructor
public class IgniteResource {
    /** Resource id. */
    private UUID id;

    /** Content. */
    private byte[] data;

    /**
     * @param id Resource id.
     * @param rsrc Resource to store.
     * @throws IOException If the resource can't be read.
     */
    public IgniteResource(UUID id, Resource rsrc) throws IOException {
        this.id = id;

        data = rsrc.getContentAsByteArray();
    }

    /**
     * @return Resource id.
     */
    public UUID getId() {
        return id;
    }

    /**
     * @return Stored content as a resource.
     */
    public Resource getResource() {
        return new ByteArrayResource(data);
    }
}
