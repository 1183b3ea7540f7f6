/*
 * Reacts to cluster topology changes by finding running query sessions whose node has left the
 * cluster, marking each one UNKNOWN and pushing the updated session to that query's STOMP topic.
 * The listener receives every Event and filters by type itself. It builds a QueryDSL predicate
 * over the session repository, walks the matches page by page, and for each match first saves the
 * UNKNOWN status and then sends the mapped response.
 */
package org.renvano.gmc.query.listener;

import com.querydsl.core.types.dsl.BooleanExpression;

import java.util.Collection;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.dto.cluster.ClusterTopologyUpdate;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.query.config.QueryProperties;
import org.renvano.gmc.query.dto.QuerySession;
import org.renvano.gmc.query.dto.QuerySessionKey;
import org.renvano.gmc.query.repository.QuerySessionRepository;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;

import static org.renvano.gmc.common.StompDestinationPatterns.withTopicPrefix;
import static org.renvano.gmc.event.ClusterEventType.CLUSTER_TOPOLOGY_CHANGED;
import static org.renvano.gmc.query.dto.QQuerySession.querySession;
import static org.renvano.gmc.query.dto.QueryInfoStatus.RUNNING;
import static org.renvano.gmc.query.dto.QueryInfoStatus.UNKNOWN;
import static org.renvano.gmc.query.mapper.QueryMapper.querySessionToResponse;

@Component
@RequiredArgsConstructor
public class QueryNodeListener {

    private final SimpMessagingTemplate template;

    private final QueryProperties qryProps;

    /**
     * Holds the query session records that are filtered by the predicate and then updated one by
     * one.
     */
    private final QuerySessionRepository qrySesRepo;

    @SuppressWarnings("unused")
    @EventListener
    public void onTopologyChanged(Event<?> evt) {

        // The listener accepts any Event, so this type check is what limits the work to topology
        // changes; the cast below relies on such events carrying a ClusterTopologyUpdate as their
        // source.
        if (evt.getType() == CLUSTER_TOPOLOGY_CHANGED) {
            ClusterTopologyUpdate topUpdate = (ClusterTopologyUpdate)evt.getSource();

            // Updates whose isGG9Cluster flag is set are ignored entirely.
            if (topUpdate.isGG9Cluster())
                return;

            Collection<UUID> nodesRemoved = topUpdate.getNodesRemoved();

            if (!F.isEmpty(nodesRemoved)) {
                // Selects sessions in this cluster that are still RUNNING and whose nodeId is one
                // of the removed nodes; for example, if nodes A and B leave, only running sessions
                // on A or B match.
                BooleanExpression predicate = querySession.clusterId.eq(topUpdate.getClusterId())
                    .and(querySession.status.eq(RUNNING))
                    .and(querySession.nodeId.in(nodesRemoved));

                // Each matching session is given the UNKNOWN status through setUnknownStatus
                // before it is mapped, so subscribers receive the new status. Matches are fetched
                // in pages of the configured size.
                qrySesRepo.doWithAllPaged(
                    predicate,
                    query ->
                        template.convertAndSend(
                            withTopicPrefix("/query/{clusterId}/running-queries/{globalQueryId}",
                                topUpdate.getClusterId(), query.getGlobalQueryId()),
                            querySessionToResponse(setUnknownStatus(query))),
                    qryProps.getPagesize()
                );
            }
        }
    }

    private QuerySession setUnknownStatus(QuerySession ses) {
        // The lambda gets the stored value for the session key. When a record exists, the session
        // from the page is returned with status UNKNOWN; otherwise the session is returned
        // unchanged.
        return qrySesRepo.saveOrUpdate(
            new QuerySessionKey(ses.getClusterId(), ses.getGlobalQueryId()),
            s -> s != null ? ses.setStatus(UNKNOWN) : ses);
    }

}
