package org.renvano.gmc.web.model;

import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Cluster a connection token leads to.
 */
@Data
@Accessors(chain = true)
public class TokenInfoResponse {
    /** Cluster id. */
    private UUID id;

    /** Cluster tag (name). */
    private String tag;

    /** Cluster edition. */
    private String edition;
}
