package org.renvano.gmc.cluster.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Result of the check whether a cluster can be shared with a name.
 */
@Data
@AllArgsConstructor
public class ShareValidationResponse {
    /** Response for a name that is neither a user nor a team. */
    public static final ShareValidationResponse ERROR = new ShareValidationResponse(false, null);

    /** Whether the name was found. */
    private final boolean valid;

    /** Type of the name. */
    private final NameType type;
}
