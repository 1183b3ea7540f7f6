package org.renvano.gmc.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Release of the Control Center agent with its download link.
 */
@Data
@Accessors(chain = true)
public class IgniteAgentVersionResponse {
    /** Agent version. */
    private String version;

    /** Ignite versions the agent works with. */
    private String igniteVersion;

    /** Download link. */
    private String link;
}
