package org.renvano.gmc.api.client.connector.ignite3.message;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Node of the physical topology of an Ignite 3 cluster.
 */
@Data
@Accessors(chain = true)
public class Ignite3Node {
    /** Node name. */
    private String name;
}
