/*
 * Lombok data holder pairing a node name with its local partitions, with setters that return this
 * for chaining.
 */
package org.renvano.gmc.dto.gg9.table;

import java.util.Collection;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class NodeDataDistribution {
    private String nodeName;
    private Collection<LocalPartition> localPartitions;
}
