package org.renvano.gmc.api.client.connector.ignite3.message;

import java.util.List;

import org.renvano.gmc.dto.cluster.v2.Ignite3ClusterInfo;

/**
 * Response with Ignite 3 cluster list.
 */
public record AttachedClustersResponse(List<Ignite3ClusterInfo> clusters) {
}
