package org.renvano.gmc.connector.gg9.cluster.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class LicenseView {
    /**
     * Hocon{@link String} representation of an limits configuration.
     */
    private String limitsCfg;

    /**
     * Comma-separated list of licensed features.
     */
    private String features;

    /**
     * Edition of an apache Ignite 3 cluster.
     */
    private String edition;
}
