/*
 * Builds the upload response DTO from stored resource metadata and derives a download coordinate
 * from the resource id.
 */
package org.renvano.gmc.deployment.mapper;

import org.renvano.gmc.deployment.dto.UploadedArtifactResponse;
import org.renvano.gmc.dto.resource.ResourceMetadata;

public class UploadedArtifactMapper {
    public static UploadedArtifactResponse toUploadedArtifactResponse(ResourceMetadata meta) {
        return new UploadedArtifactResponse()
            .setId(meta.getId())
            .setCoordinate(coordinate(meta.getId()))
            .setFileName(meta.getFileName())
            .setSize(meta.getSize())
            .setCreatedAt(meta.getCreatedAt());
    }

    /**
     * Plain concatenation: id "abc" yields /api/v1/resources/download/abc.
     */
    public static String coordinate(String id) {
        return "/api/v1/resources/download/" + id;
    }
}
