/*
 * Converts a REST client cluster node into the connector's API node message, carrying over only
 * the node name; address, id and metadata are dropped.
 */
package org.renvano.gmc.connector.ignite3.topology.mapper;

import lombok.NoArgsConstructor;

import org.apache.ignite.rest.client.model.ClusterNode;
import org.renvano.gmc.api.client.connector.ignite3.message.Ignite3Node;
import org.springframework.stereotype.Service;

@Service
@NoArgsConstructor
public class TopologyMapper {
    public Ignite3Node map(ClusterNode node) {
        return new Ignite3Node()
            .setName(node.getName())
        ;
    }
}
