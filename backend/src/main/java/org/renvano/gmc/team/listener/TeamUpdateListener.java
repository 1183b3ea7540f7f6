/*
 * Turns team events into notification emails through two Spring event listeners. A member being
 * added to or removed from a team emails that one account. A cluster being attached to or removed
 * from a team emails every other team member. Each descriptor map both picks the email template
 * and decides which event types are handled. Unmapped types return before any service lookup. The
 * services and the filter are final fields filled by the Lombok-generated constructor.
 */
package org.renvano.gmc.team.listener;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.cluster.v2.ClusterInfo;
import org.renvano.gmc.dto.team.ClusterTeamMemberUpdateMessageSource;
import org.renvano.gmc.dto.team.Team;
import org.renvano.gmc.dto.team.TeamClusterUpdatePayload;
import org.renvano.gmc.dto.team.TeamMemberUpdateMessageSource;
import org.renvano.gmc.dto.team.TeamMemberUpdatePayload;
import org.renvano.gmc.dto.team.TeamType;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.event.EventType;
import org.renvano.gmc.event.TeamEventType;
import org.renvano.gmc.notification.dto.NotificationDescriptor;
import org.renvano.gmc.service.AccountsService;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.service.TeamService;
import org.renvano.gmc.services.NotificationService;
import org.renvano.gmc.utils.CollectionUtils;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import static java.util.Collections.singleton;
import static java.util.function.Predicate.not;
import static java.util.stream.Collectors.toSet;

@Component
@RequiredArgsConstructor
public class TeamUpdateListener {
    private final TeamService teamSrvc;

    private final AccountsService accountsSrvc;

    private final NotificationService notificationSrvc;

    private final ClusterService clusterSrvc;

    private final TeamUpdateFilter teamUpdateFilter;

    /**
     * Used for teams whose type is not CLUSTER. Its keys also gate onTeamMemberUpdate. The
     * cluster-team map has the same two keys, so that single gate covers both branches.
     */
    private final Map<EventType, NotificationDescriptor> regularTeamDescMapping = ImmutableMap
        .<EventType, NotificationDescriptor>builder()
        .put(TeamEventType.ADDED_MEMBER_TO_TEAM, NotificationDescriptor.INVITED_TO_TEAM)
        .put(TeamEventType.REMOVED_MEMBER_FROM_TEAM, NotificationDescriptor.REMOVED_FROM_TEAM)
        .build();

    /**
     * Gives the shared-cluster access templates for the same member events when the team's type is
     * CLUSTER.
     */
    private final Map<EventType, NotificationDescriptor> clusterTeamDescMapping = ImmutableMap
        .<EventType, NotificationDescriptor>builder()
        .put(TeamEventType.ADDED_MEMBER_TO_TEAM, NotificationDescriptor.ACCOUNT_ACCESSED_TO_SHARED_CLUSTER)
        .put(TeamEventType.REMOVED_MEMBER_FROM_TEAM, NotificationDescriptor.REMOVE_ACCESS_TO_SHARED_CLUSTER)
        .build();

    /**
     * Its keys gate onClusterUpdate, just as regularTeamDescMapping gates the member handler.
     */
    private final Map<EventType, NotificationDescriptor> clusterDescMapping = ImmutableMap
        .<EventType, NotificationDescriptor>builder()
        .put(TeamEventType.ATTACHED_CLUSTER_TO_TEAM, NotificationDescriptor.ACCOUNT_ACCESSED_TO_SHARED_CLUSTER)
        .put(TeamEventType.REMOVED_CLUSTER_FROM_TEAM, NotificationDescriptor.REMOVE_ACCESS_TO_SHARED_CLUSTER)
        .build();

    /**
     * @param evt Team member update event.
     */
    @EventListener
    public void onTeamMemberUpdate(Event<TeamMemberUpdatePayload> evt) {
        // Any other event type, for example a cluster attach, stops here with no team or account
        // lookups.
        if (!regularTeamDescMapping.containsKey(evt.getType())) {
            return;
        }

        TeamMemberUpdatePayload payload = evt.getSource();

        Team team = teamSrvc.getTeam(payload.getTeamId());

        Account acc = accountsSrvc.findByAccountId(payload.getAccountId());

        String initiatorEmail = payload.getInitiator().getEmail();

        Object messageSource;
        NotificationDescriptor desc;

        // For CLUSTER teams the cluster info is looked up with the team's id, not with a cluster
        // id from the payload. The email then names that cluster's id and tag.
        if (team.getType() == TeamType.CLUSTER) {
            ClusterInfo clusterInfo = clusterSrvc.findClusterInfo(team.getId());
            messageSource = new ClusterTeamMemberUpdateMessageSource(acc.getFirstName(),
                acc.getLastName(), team.getId(), team.getName(), initiatorEmail,
                clusterInfo.getId(), clusterInfo.getTag());
            desc = clusterTeamDescMapping.get(evt.getType());
        }
        else {
            messageSource = new TeamMemberUpdateMessageSource(acc.getFirstName(),
                acc.getLastName(), team.getId(), team.getName(), initiatorEmail);
            desc = regularTeamDescMapping.get(evt.getType());
        }

        // The only recipient is the account the event names, not the initiator.
        notificationSrvc.sendEmail(desc, singleton(acc.getEmail()), messageSource);
    }

    /**
     * @param evt Team cluster update event.
     */
    @EventListener
    public void onClusterUpdate(Event<TeamClusterUpdatePayload> evt) {
        if (!clusterDescMapping.containsKey(evt.getType())) {
            return;
        }

        TeamClusterUpdatePayload payload = evt.getSource();

        UUID teamId = payload.getTeamId();

        // The filter can suppress every email for a team. It is checked before the member and
        // account lookups, so skipped teams cost no further service calls.
        if (teamUpdateFilter.skipNotificationByTeam(teamId)) {
            return;
        }

        Account initiator = payload.getInitiator();
        // The initiator is dropped by id before ids are resolved to accounts, so the person who
        // made the change gets no email. For example, with members A, B and C and initiator B,
        // only A and C are emailed.
        Set<Account> accounts = CollectionUtils.fromNullableCollection(teamSrvc.teamMembers(teamId))
            .filter(not(initiator.getId()::equals))
            .map(accountsSrvc::findByAccountId)
            .collect(toSet());

        // The team and cluster info are fetched once, outside the loop, and shared by every
        // recipient's message.
        Team team = teamSrvc.getTeam(payload.getTeamId());
        ClusterInfo clusterInfo = clusterSrvc.findClusterInfo(payload.getClusterId());

        for (Account acc : accounts) {
            ClusterTeamMemberUpdateMessageSource src = new ClusterTeamMemberUpdateMessageSource(acc.getFirstName(),
                acc.getLastName(), teamId, team.getName(), initiator.getEmail(), clusterInfo.getId(), clusterInfo.getTag());

            // The descriptor depends only on the event type, so it is the same for every
            // recipient.
            NotificationDescriptor desc = clusterDescMapping.get(evt.getType());

            notificationSrvc.sendEmail(desc, singleton(acc.getEmail()), src);
        }
    }
}
