/*
 * Manages teams and memberships, keeping the team store, the member store and attached-cluster
 * links consistent, and pushes each affected account's current team list over STOMP after changes.
 * Creating a team writes it only if its id is free, then saves the creator with every authority
 * and notifies them. Deletion paths read the affected account or team ids before removing
 * memberships, so those accounts can still be notified and sent ACCOUNT_CLUSTERS_CHANGED events
 * afterwards. The global team is seeded at startup and left out of team lists unless the account
 * configuration enables it.
 */
package org.renvano.gmc.service;

import com.google.common.collect.Sets;

import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.config.AccountConfiguration;
import org.renvano.gmc.db.EntityAlreadyExistsException;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.team.Authority;
import org.renvano.gmc.dto.team.Team;
import org.renvano.gmc.dto.team.TeamMember;
import org.renvano.gmc.dto.team.TeamMemberId;
import org.renvano.gmc.dto.team.TeamMemberUpdatePayload;
import org.renvano.gmc.dto.team.TeamResponse;
import org.renvano.gmc.dto.team.TeamType;
import org.renvano.gmc.event.ActivityEventType;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.event.EventPublisher;
import org.renvano.gmc.event.TeamEventType;
import org.renvano.gmc.mapper.TeamMapper;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.repository.AttachedClusterRepository;
import org.renvano.gmc.repository.TeamMemberRepository;
import org.renvano.gmc.repository.TeamRepository;
import org.renvano.gmc.utils.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

/**
 * TeamSrvc implementation.
 */
@Service
public class TeamService implements ITeamService {
    /** Id of Global RenvaNo Team. */
    private static final UUID GLOBAL_TEAM_ID = UUID.fromString("4c3efa6a-ed8a-4abc-bda1-21829b1e98c1");

    /**
     * Shared instance seeded by init and matched by equality in teams() to drop it from lists; its
     * creation time is 0.
     */
    public static final Team GLOBAL_TEAM =
        new Team(GLOBAL_TEAM_ID, "Global Team", 0L, TeamType.GLOBAL);

    protected final SimpMessagingTemplate messagingTemplate;

    protected final EventPublisher evtPublisher;

    protected final TeamRepository teamRepo;

    protected final TeamMemberRepository teamMemberRepo;

    protected final AttachedClusterRepository attachedClusterRepo;

    @Lazy
    protected final TeamMapper teamMapper;

    @Lazy
    protected final ClusterService clusterSrvc;

    protected final AccountConfiguration accCfg;

    public TeamService(SimpMessagingTemplate messagingTemplate, EventPublisher evtPublisher,
        TeamRepository teamRepo, TeamMemberRepository teamMemberRepo,
        AttachedClusterRepository attachedClusterRepo, @Lazy TeamMapper teamMapper,
        @Lazy ClusterService clusterSrvc, AccountConfiguration accCfg) {
        this.messagingTemplate = messagingTemplate;
        this.evtPublisher = evtPublisher;
        this.teamRepo = teamRepo;
        this.teamMemberRepo = teamMemberRepo;
        this.attachedClusterRepo = attachedClusterRepo;
        this.teamMapper = teamMapper;
        this.clusterSrvc = clusterSrvc;
        this.accCfg = accCfg;
    }

    /** {@inheritDoc} */
    @PostConstruct
    public void init() {
        // saveIfAbsent keeps an existing global team untouched on restart instead of overwriting
        // it.
        teamRepo.saveIfAbsent(GLOBAL_TEAM_ID, GLOBAL_TEAM);
    }

    /** {@inheritDoc} */
    @Override public void createPersonalTeam(Account acc) {
        // The personal team reuses the account id as its team id and the username as its name, so
        // a second call for the same account throws EntityAlreadyExistsException.
        createTeam(acc.getId(), new Team(acc.getId(), acc.getUsername(), System.currentTimeMillis(),
            TeamType.PERSONAL));
    }

    /** {@inheritDoc} */
    @Override public void createClusterTeam(UUID clusterId, UUID accId) {
        // The cluster team takes the cluster id as its id; if that team already exists, the
        // account is instead granted every authority in it, and updateAuthorities notifies all
        // members.
        try {
            createTeam(accId, new Team(clusterId, null, System.currentTimeMillis(), TeamType.CLUSTER));
        }
        catch (EntityAlreadyExistsException ignored) {
            updateAuthorities(clusterId, accId, Sets.newHashSet(Authority.values()));
        }
    }

    /**
     * @param accId Account id.
     * @param team Creating team.
     */
    public void createTeam(UUID accId, Team team) {
        // A non-null result means a team with this id already exists; nothing else is written in
        // that case.
        if (teamRepo.saveIfAbsent(team.getId(), team) != null)
            throw new EntityAlreadyExistsException(GmcMessageSource.message("err.team-already-exists", team.getName()));

        // The creator receives every Authority value, OWNER included, so the new team starts with
        // exactly one owner.
        saveMemberInTeam(team.getId(), accId, Sets.newHashSet(Authority.values()));

        // Only the creator is notified, being the sole member at this point.
        sendTeamsToUser(accId);
    }

    /** {@inheritDoc} */
    public Team getTeam(UUID teamId) {
        return teamRepo.findByTeamId(teamId);
    }

    /** {@inheritDoc} */
    public void updateTeam(Team team) {
        // Overwrites the stored team; memberships are not touched.
        teamRepo.save(team.getId(), team);

        sendTeamsToMembers(team.getId());
    }

    /** {@inheritDoc} */
    public void deleteTeam(UUID teamId) {
        // Members are read before their memberships are deleted below, otherwise nobody could be
        // notified afterwards.
        List<UUID> accIds = teamMemberRepo.findTeamAccounts(teamId);

        attachedClusterRepo.deleteByTeamId(teamId);

        teamMemberRepo.deleteAllByTeamId(teamId);

        teamRepo.deleteById(teamId);

        // Each former member gets a list without this team plus a clusters-changed event, since
        // the team's cluster links are gone.
        accIds.forEach(accId -> {
            sendTeamsToUser(accId);

            evtPublisher.publish(new Event(ActivityEventType.ACCOUNT_CLUSTERS_CHANGED, accId));
        });
    }

    /** {@inheritDoc} */
    @Override public void deleteAccountFromTeams(UUID accId) {
        // Team ids are collected before the memberships go, because teams(accId) is derived from
        // membership.
        List<UUID> teamIds = CollectionUtils.mapToList(teams(accId), Team::getId);

        teamMemberRepo.deleteAllByAccountId(accId);

        for (UUID teamId : teamIds) {
            // A team left with no OWNER member is deleted entirely, which also notifies its
            // remaining members.
            if (hasNotOwner(teamId))
                deleteTeam(teamId);
        }

        sendTeamsToUser(accId);

        // Members of every former team are notified again; for a team deleted above the member
        // list is already empty.
        teamIds.forEach(this::sendTeamsToMembers);
    }

    /** {@inheritDoc} */
    public void addMemberToTeam(UUID teamId, UUID accId, Account initiator) {
        // saveIfAbsent returns null only for a new membership, which starts with USER alone; an
        // existing member keeps its authorities and no events are sent.
        boolean isNew = teamMemberRepo.saveIfAbsent(new TeamMemberId(teamId, accId),
            new TeamMember(teamId, accId, Collections.singleton(Authority.USER))) == null;

        if (isNew) {
            sendTeamsToMembers(teamId);

            evtPublisher.publish(new Event(ActivityEventType.ACCOUNT_CLUSTERS_CHANGED, accId));

            evtPublisher.publish(new Event(TeamEventType.ADDED_MEMBER_TO_TEAM,
                new TeamMemberUpdatePayload(teamId, accId, initiator)));
        }
    }

    /** {@inheritDoc} */
    @Override public void updateMemberInGlobalTeam(Account acc) {
        // Admins get every authority, others only USER; the save replaces any earlier set, so
        // losing admin status downgrades the member.
        Set<Authority> authorities = acc.isAdmin() ?
            Sets.newHashSet(Authority.values()) : Collections.singleton(Authority.USER);

        saveMemberInTeam(GLOBAL_TEAM_ID, acc.getId(), authorities);

        // The membership is saved regardless, but lists are pushed only while the global team is
        // enabled.
        if (accCfg.getGlobalTeam().isEnabled())
            sendTeamsToMembers(GLOBAL_TEAM_ID);
    }

    /** {@inheritDoc} */
    public void updateAuthorities(UUID teamId, UUID accId, Set<Authority> authorities) {
        // Replaces the member's whole authority set rather than merging.
        saveMemberInTeam(teamId, accId, authorities);

        sendTeamsToMembers(teamId);
    }

    /** {@inheritDoc} */
    public void deleteMemberFromTeam(UUID teamId, UUID accId, Account initiator) {
        // Checked first, so a rejected request changes nothing.
        if (isLastOwner(teamId, accId))
            throw new AccessDeniedException(GmcMessageSource.message("err.team-leave-last-owner"));

        // Only for REGULAR teams are the leaving account's own clusters revoked from the team,
        // before its membership is removed.
        if (getTeam(teamId).getType() == TeamType.REGULAR) {
            // Revoke the clusters owned by the leaving account from the team.
            clusterSrvc.getTeamClusters(teamId).stream().
                filter(clusterId -> Objects.equals(clusterSrvc.getClusterOwnerId(clusterId), accId))
                .forEach(clusterId -> clusterSrvc.revokeFromTeam(teamId, clusterId, initiator));
        }

        TeamMemberId id = new TeamMemberId(teamId, accId);

        teamMemberRepo.deleteById(id);

        // The leaving account is notified with its reduced list, then the remaining members.
        sendTeamsToUser(accId);

        sendTeamsToMembers(teamId);

        evtPublisher.publish(new Event(ActivityEventType.ACCOUNT_CLUSTERS_CHANGED, accId));

        evtPublisher.publish(new Event(TeamEventType.REMOVED_MEMBER_FROM_TEAM,
            new TeamMemberUpdatePayload(teamId, accId, initiator)));
    }

    /** {@inheritDoc} */
    public boolean hasAuthority(UUID accId, UUID teamId, Authority authority) {
        // An account with no membership in the team yields false.
        return teamMemberRepo.findById(new TeamMemberId(teamId, accId))
            .map(member -> member.getAuthorities().contains(authority))
            .orElse(false);
    }

    /** {@inheritDoc} */
    public List<Team> teams(UUID accId) {
        List<Team> teams = teamRepo.findAccountTeams(accId);

        // The repository's list is modified in place; removal relies on Team equality with
        // GLOBAL_TEAM.
        if (!accCfg.getGlobalTeam().isEnabled())
            teams.remove(GLOBAL_TEAM);

        return teams;
    }

    /** {@inheritDoc} */
    public boolean isRegularTeamOwner(UUID accId, String team) {
        List<Team> teams = teams(accId);

        // Only the first regular team with a matching name is checked, so with two such teams the
        // second is ignored.
        return teams.stream()
            .filter(t -> t.getType() == TeamType.REGULAR)
            .filter(t -> t.getName().equals(team))
            .findFirst()
            .map(t -> hasAuthority(accId, t.getId(), Authority.OWNER))
            .orElse(false);
    }

    /** {@inheritDoc} */
    public List<UUID> teamMembers(UUID teamId) {
        return teamMemberRepo.findTeamAccounts(teamId);
    }

    private boolean hasNotOwner(UUID teamId) {
        // The global team is never treated as ownerless, so deleteAccountFromTeams never deletes
        // it.
        if (GLOBAL_TEAM_ID.equals(teamId))
            return false;

        return teamMemberRepo.findByTeamId(teamId).stream()
            .noneMatch(member -> member.getAuthorities().contains(Authority.OWNER));
    }

    /** {@inheritDoc} */
    public boolean isLastOwner(UUID teamId, UUID accId) {
        List<UUID> ownerIds = teamMemberRepo.findByTeamId(teamId).stream()
            .filter(member -> member.getAuthorities().contains(Authority.OWNER))
            .map(TeamMember::getAccountId)
            .collect(Collectors.toList());

        // True only with exactly one owner who is accId: owners [A] with A gives true, [A, B] with
        // A gives false, and no owners gives false.
        return ownerIds.size() == 1 && F.first(ownerIds).equals(accId);
    }

    private void sendTeamsToMembers(UUID teamId) {
        teamMembers(teamId).forEach(this::sendTeamsToUser);
    }

    private void sendTeamsToUser(UUID accId) {
        // Each team is mapped for this account, so the response can differ per viewer; it goes to
        // the user destination named by the account id.
        List<TeamResponse> teams = CollectionUtils.mapToList(teams(accId), t -> teamMapper.dtoToWebModel(t, accId));

        messagingTemplate.convertAndSendToUser(accId.toString(),
            StompDestinationPatterns.withTopicPrefix("/teams"), teams);
    }

    private void saveMemberInTeam(UUID teamId, UUID accId, Set<Authority> authorities) {
        // Overwrites any existing membership for this pair.
        teamMemberRepo.save(new TeamMemberId(teamId, accId), new TeamMember(teamId, accId, authorities));
    }
}
