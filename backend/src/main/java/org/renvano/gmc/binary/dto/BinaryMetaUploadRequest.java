package org.renvano.gmc.binary.dto;

import java.util.UUID;

import jakarta.validation.constraints.NotNull;
import lombok.Data;

/**
 * Request part describing an uploaded binary metadata file.
 */
@Data
public class BinaryMetaUploadRequest {
    /** Id of the resource to store the file as. */
    @NotNull
    private UUID resourceId;
}
