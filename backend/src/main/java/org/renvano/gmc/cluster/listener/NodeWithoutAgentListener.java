/*
 * Sends or withdraws in-app warnings about cluster topologies missing a Web-Agent, reacting in one
 * Spring listener method to three event types. A topology change on an attached, non-GG9 cluster
 * stores a throttled warning for that cluster. Attaching a cluster to a team sends the same
 * warning to the team's members. Removing a member from a team deletes that account's
 * notifications for clusters it no longer reaches through any other path. The injected clock
 * supplies each notification's creation time.
 */
package org.renvano.gmc.cluster.listener;

import java.time.Clock;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.dto.cluster.ClusterTopologyUpdate;
import org.renvano.gmc.dto.team.TeamClusterUpdatePayload;
import org.renvano.gmc.dto.team.TeamMemberUpdatePayload;
import org.renvano.gmc.dto.topology.TopologySnapshot;
import org.renvano.gmc.event.ClusterEventType;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.event.TeamEventType;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.notification.dto.InAppNotification;
import org.renvano.gmc.notification.service.InAppNotificationService;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.service.ClusterTopologyService;
import org.renvano.gmc.service.TeamService;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Node without Web-Agent in-app notification.
 */
@RequiredArgsConstructor
@Component
public class NodeWithoutAgentListener {
    private final Clock clock;

    private final ClusterService clusterSrvc;

    private final ClusterTopologyService clusterTopSrvc;

    private final TeamService teamSrvc;

    private final InAppNotificationService notifySrvc;

    /**
     * Publishes notification on cluster topology update event that topology has a node without a Web-Agent.
     *
     * @param evt Cluster or team event.
     */
    @EventListener
    public void onTopologyChanged(Event<?> evt) {
        // Each branch tests the type on its own, and one type constant can match only one branch.
        if (evt.getType() == ClusterEventType.CLUSTER_TOPOLOGY_CHANGED) {
            // The cast assumes this event type carries a ClusterTopologyUpdate, and any other
            // source throws ClassCastException.
            ClusterTopologyUpdate topUpdate = (ClusterTopologyUpdate)evt.getSource();

            if (topUpdate.isGG9Cluster())
                return;

            UUID clusterId = topUpdate.getClusterId();

            // If cluster was dettached we do not notify.
            if (topUpdate.isAttached()) {
                // The topology is loaded again from the service rather than read from the event.
                var top = clusterTopSrvc.getClusterTopology(clusterId);

                if (top.isMissedAgent()) {
                    InAppNotification notification = new InAppNotification()
                        .setId(UUID.randomUUID())
                        .setClusterId(clusterId)
                        .setTitle(GmcMessageSource.message("warn.topology-without-agent"))
                        .setMessage(GmcMessageSource.message("warn.topology-without-agent-message"))
                        .setCreatedAt(clock.millis());

                    // The cluster id and NO_AGENT_THROTTLE_INTERVAL go in with no recipient list,
                    // unlike the team branch below.
                    notifySrvc.saveThrottled(
                        clusterId,
                        TopologySnapshot.NO_AGENT_THROTTLE_INTERVAL,
                        notification
                    );
                }
            }
        }

        // This branch has no GG9 or attached check, unlike the topology branch.
        if (evt.getType() == TeamEventType.ATTACHED_CLUSTER_TO_TEAM) {
            TeamClusterUpdatePayload payload = (TeamClusterUpdatePayload)evt.getSource();

            UUID clusterId = payload.getClusterId();

            List<UUID> membersIds = teamSrvc.teamMembers(payload.getTeamId());

            var top = clusterTopSrvc.getClusterTopology(clusterId);

            if (top.isMissedAgent()) {
                InAppNotification notification = new InAppNotification()
                    .setId(UUID.randomUUID())
                    .setClusterId(clusterId)
                    .setTitle(GmcMessageSource.message("warn.topology-without-agent"))
                    .setMessage(GmcMessageSource.message("warn.topology-without-agent-message"))
                    .setCreatedAt(clock.millis());

                // Uses the same title, message and interval as above, with the team's member ids
                // as recipients.
                notifySrvc.notifyThrottled(
                    clusterId,
                    TopologySnapshot.NO_AGENT_THROTTLE_INTERVAL,
                    notification,
                    membersIds
                );
            }
        }

        if (evt.getType() == TeamEventType.REMOVED_MEMBER_FROM_TEAM) {
            TeamMemberUpdatePayload payload = (TeamMemberUpdatePayload)evt.getSource();

            UUID accId = payload.getAccountId();

            Set<UUID> removedClusterIds = clusterSrvc.getTeamClusters(payload.getTeamId());

            // Keeps only clusters the account lost: team {A, B} minus account clusters {B} leaves
            // {A}. This changes the set in place, so it must be modifiable.
            removedClusterIds.removeAll(clusterSrvc.getAccountClusters(accId));

            // Acts only on the removed account, once per lost cluster; an empty set does nothing.
            removedClusterIds.forEach(clusterId ->
                notifySrvc.removeUserClusterNotifications(clusterId, Collections.singleton(accId), false)
            );
        }
    }
}
