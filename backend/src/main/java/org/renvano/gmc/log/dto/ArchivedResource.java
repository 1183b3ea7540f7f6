package org.renvano.gmc.log.dto;

import org.springframework.core.io.ByteArrayResource;

/**
 * Represents named resource with the content stored in byte array.
 */
public class ArchivedResource extends ByteArrayResource {
    /** Name of the file in resource. */
    private final String fileName;

    /**
     * Creates archived resource with the specified file name and content.
     *
     * @param fileName file name of the resource.
     * @param byteArr byte array content of the resource.
     */
    public ArchivedResource(String fileName, byte[] byteArr) {
        super(byteArr);
        this.fileName = fileName;
    }

    /**
     * Returns the filename of this resource.
     *
     * @return Name file name.
     */
    public String getFilename() {
        return fileName;
    }
}
