/*
 * Reacts to team events: only when a cluster is detached from a team, it collects the team's
 * members who no longer have that cluster attached and asks the notification service to drop their
 * notifications for it. The cluster service answers both the per-account access check and whether
 * any team still holds the cluster.
 */
package org.renvano.gmc.cluster.listener;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.dto.team.TeamClusterUpdatePayload;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.event.TeamEventType;
import org.renvano.gmc.notification.service.InAppNotificationService;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.service.TeamService;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Removes cluster notifications of users that lost access to the cluster.
 */
@RequiredArgsConstructor
@Component
public class CleanupNotificationsListener {
    private final ClusterService clusterSrvc;

    private final TeamService teamSrvc;

    private final InAppNotificationService notifySrvc;

    /**
     * Removes team cluster related all in-app notifications for users without cluster access.
     *
     * @param evt Team update event.
     */
    @EventListener
    public void onTopologyChanged(Event<TeamClusterUpdatePayload> evt) {
        // Every other event type is ignored.
        if (evt.getType() == TeamEventType.REMOVED_CLUSTER_FROM_TEAM) {
            TeamClusterUpdatePayload attachedClusterId = evt.getSource();

            UUID clusterId = attachedClusterId.getClusterId();

            // Each member is checked after the detach, so anyone still reaching the cluster
            // through another attachment keeps their notifications.
            List<UUID> accIds = teamSrvc.teamMembers(attachedClusterId.getTeamId()).stream()
                .filter(accId -> !clusterSrvc.isClusterAttached(accId, clusterId))
                .collect(Collectors.toList());

            // No call is made when every member keeps access or the team has no members.
            if (!F.isEmpty(accIds))
                notifySrvc.removeUserClusterNotifications(
                    clusterId,
                    accIds,
                    clusterSrvc.getClusterTeams(clusterId).isEmpty()
                );
        }
    }
}
