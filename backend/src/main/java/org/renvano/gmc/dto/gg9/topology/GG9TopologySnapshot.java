/*
 * Cluster topology view whose nodes carry status and type as enum-name strings. serverNodesCount
 * counts only nodes whose status equals RUNNING, and nids returns an empty list. offlineTopology
 * builds a new snapshot with the same version, copying each node's identity and port fields but
 * setting type PHYSICAL and status VALIDATING.
 */
package org.renvano.gmc.dto.gg9.topology;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.renvano.gmc.dto.topology.Topology;

@Data
@Accessors(chain = true)
@NoArgsConstructor
public class GG9TopologySnapshot implements Topology {
    /**
     * -1 marks an unset version; under isSameOrNewer it is older than any non-negative version.
     */
    private long topologyVersion = -1;
    private Set<String> msGroup;
    private Set<String> cmgGroup;
    private Collection<GG9Node> nodes = Collections.emptyList();

    @Override
    public int serverNodesCount() {
        // Calls equals on the node's status, so a node with a null status throws
        // NullPointerException.
        return (int)getNodes().stream().filter(node -> node.getStatus().equals(GG9NodeStatus.RUNNING.name())).count();
    }

    @Override
    public Collection<UUID> nids() {
        return Collections.emptyList();
    }

    @Override
    public GG9TopologySnapshot offlineTopology() {
        List<GG9Node> nodes0 = nodes.stream().map(n ->
               new GG9Node().setId(n.getId())
                       .setName(n.getName())
                       .setHost(n.getHost())
                       .setPort(n.getPort())
                       .setHttpPort(n.getHttpPort())
                       .setHttpsPort(n.getHttpsPort())
                       .setMs(n.getMs())
                       .setCmg(n.getCmg())
                       .setType(GG9NodeType.PHYSICAL.name())
                       .setStatus(GG9NodeStatus.VALIDATING.name())
        ).toList();

        // msGroup and cmgGroup are not carried over, so they are null in the copy.
        return new GG9TopologySnapshot().setTopologyVersion(topologyVersion).setNodes(nodes0);
    }
}
