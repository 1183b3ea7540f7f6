package org.renvano.gmc.dto.gg9.topology;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Node of a RenvaNo 9 / Ignite 3 cluster.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class GG9Node {
    /** Node id. */
    private String id;

    /** Node name. */
    private String name;

    /** Host. */
    private String host;

    /** Port. */
    private Integer port;

    /** REST HTTP port. */
    private Integer httpPort;

    /** REST HTTPS port. */
    private Integer httpsPort;

    /** Whether the node is in the metastorage group. */
    private Boolean ms;

    /** Whether the node is in the cluster management group. */
    private Boolean cmg;

    /** Node type, see {@link GG9NodeType}. */
    private String type;

    /** Node status, see {@link GG9NodeStatus}. */
    private String status;
}
