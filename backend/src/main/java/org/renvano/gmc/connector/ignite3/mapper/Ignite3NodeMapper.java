/*
 * Maps a cluster node returned by the Ignite REST client to the connector's message type, copying
 * only the node name.
 */
package org.renvano.gmc.connector.ignite3.mapper;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.rest.client.model.ClusterNode;
import org.renvano.gmc.api.client.connector.ignite3.message.Ignite3Node;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class Ignite3NodeMapper {
    public Ignite3Node map(ClusterNode node) {
        return new Ignite3Node().setName(node.getName());
    }
}
