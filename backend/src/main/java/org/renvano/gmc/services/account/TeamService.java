package org.renvano.gmc.services.account;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.common.Utils;
import org.renvano.gmc.config.AccountConfiguration;
import org.renvano.gmc.db.EntityAlreadyExistsException;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.team.Authority;
import org.renvano.gmc.dto.team.Team;
import org.renvano.gmc.dto.team.TeamMember;
import org.renvano.gmc.dto.team.TeamMemberId;
import org.renvano.gmc.dto.team.TeamType;
import org.renvano.gmc.event.ActivityEventType;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.event.EventPublisher;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.repositories.TeamMemberRepository;
import org.renvano.gmc.repositories.TeamRepository;
import org.renvano.gmc.services.ClusterService;
import org.renvano.gmc.web.StompDestinationPatterns;
import org.renvano.gmc.web.mapper.TeamMapper;
import org.renvano.gmc.web.model.team.TeamResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

/**
 * Service for work with teams.
 */
@Service
public class TeamService {
    /** */
    private static final UUID GLOBAL_TEAM_ID = UUID.fromString("4c3efa6a-ed8a-4abc-bda1-21829b1e98c1");

    /** */
    public static final Team GLOBAL_TEAM = new Team(GLOBAL_TEAM_ID,
        "All users",
        0L,
        TeamType.GLOBAL);

    /** */
    private final SimpMessagingTemplate messagingTemplate;

    /** */
    private final EventPublisher evtPublisher;

    /** */
    private final TeamRepository teamRepo;

    /** */
    private final TeamMemberRepository teamMemberRepo;

    /** Cluster service. */
    private final ClusterService clusterSrvc;

    /** Team mapper. */
    private final TeamMapper teamMapper;

    /** */
    private final boolean globalTeamEnabled;

    /**
     * @param messagingTemplate Messaging template.
     * @param evtPublisher Evt publisher.
     * @param accCfg Account configuration.
     * @param teamRepo Team repository.
     * @param teamMemberRepo Team member repository.
     * @param clusterSrvc Cluster service.
     * @param teamMapper Team mapper.
     */
    public TeamService(SimpMessagingTemplate messagingTemplate,
        EventPublisher evtPublisher,
        AccountConfiguration accCfg,
        TeamRepository teamRepo,
        TeamMemberRepository teamMemberRepo,
        ClusterService clusterSrvc,
        @Lazy TeamMapper teamMapper) {
        this.messagingTemplate = messagingTemplate;
        this.evtPublisher = evtPublisher;
        this.teamRepo = teamRepo;
        this.teamMemberRepo = teamMemberRepo;
        this.clusterSrvc = clusterSrvc;
        this.teamMapper = teamMapper;

        this.globalTeamEnabled = accCfg.getGlobalTeam().isEnabled();
    }

    /**
     * Init global team. Create team with id {@link #GLOBAL_TEAM_ID}
     */
    @PostConstruct
    public void init() {
        teamRepo.saveIfAbsent(GLOBAL_TEAM_ID, GLOBAL_TEAM);
    }

    /**
     * Create personal team for account.
     *
     * @param acc Account.
     */
    public void createPersonalTeam(Account acc) {
        createTeam(acc.getId(), new Team(acc));
    }

    /**
     * Create team.
     *
     * @param accId Acc id.
     * @param team Team.
     */
    public void createTeam(UUID accId, Team team) {
        boolean duplicate = !teamRepo.saveIfAbsent(team.getId(), team);

        if (duplicate)
            throw new EntityAlreadyExistsException(GmcMessageSource.message("err.team-already-exists",
                new Object[] {team.getName()}));

        saveMemberInTeam(team.getId(), accId, Sets.newHashSet(Authority.values()));

        sendTeamsToUser(accId);
    }

    /**
     * Get team by Id.
     *
     * @param teamId Team id.
     * @return Team.
     */
    public Team getTeam(UUID teamId) {
        return teamRepo.findByTeamId(teamId);
    }

    /**
     * Update team.
     *
     * @param team New team.
     */
    public void updateTeam(Team team) {
        teamRepo.save(team.getId(), team);

        sendTeamsToMembers(team.getId());
    }

    /**
     * Delete team with all members and grants.
     *
     * @param teamId Team id.
     */
    public void deleteTeam(UUID teamId) {
        List<UUID> accIds = teamMemberRepo.findTeamAccounts(teamId);

        teamRepo.deleteById(teamId);

        teamMemberRepo.deleteAllByTeamId(teamId);

        clusterSrvc.revokeAllFromTeam(teamId);

        accIds.forEach(accId -> {
            sendTeamsToUser(accId);

            evtPublisher.publish(new Event(ActivityEventType.ACCOUNT_CLUSTERS_CHANGED, accId));
        });
    }

    /**
     * Delete account from all teams.
     *
     * @param accId Account id.
     */
    public void deleteAccountFromTeams(UUID accId) {
        List<UUID> teamIds = Utils.mapToList(teams(accId), Team::getId);

        teamMemberRepo.deleteAllByAccountId(accId);

        for (UUID teamId : teamIds) {
            if (hasNotOwner(teamId))
                deleteTeam(teamId);
        }

        sendTeamsToUser(accId);

        teamIds.forEach(this::sendTeamsToMembers);
    }

    /**
     * Add account to team.
     *
     * @param teamId Team id.
     * @param accId Account id.
     */
    public void addMemberToTeam(UUID teamId, UUID accId) {
        boolean duplicate = !teamMemberRepo.saveIfAbsent(new TeamMemberId(teamId, accId),
            new TeamMember(teamId, accId, Collections.singleton(Authority.USER)));

        if (duplicate)
            throw new EntityAlreadyExistsException(GmcMessageSource.message("err.team-member-already-exists",
                new Object[0]));

        sendTeamsToMembers(teamId);

        evtPublisher.publish(new Event(ActivityEventType.ACCOUNT_CLUSTERS_CHANGED, accId));
    }

    /**
     * Update member in global team.
     *
     * @param acc Account.
     */
    public void updateMemberInGlobalTeam(Account acc) {
        Set<Authority> authorities = acc.isAdmin() ?
            Sets.newHashSet(Authority.values()) :
            Collections.singleton(Authority.USER);

        saveMemberInTeam(GLOBAL_TEAM_ID, acc.getId(), authorities);

        if (globalTeamEnabled)
            sendTeamsToMembers(GLOBAL_TEAM_ID);
    }

    /**
     * Set new authorities for member.
     *
     * @param teamId Team id.
     * @param accId Account id.
     * @param authorities Authorities.
     */
    public void updateAuthorities(UUID teamId, UUID accId, Set<Authority> authorities) {
        saveMemberInTeam(teamId, accId, authorities);

        sendTeamsToMembers(teamId);
    }

    /**
     * Delete member from team.
     *
     * @param teamId Team id.
     * @param accId Account id.
     */
    public void deleteMemberFromTeam(UUID teamId, UUID accId) {
        if (isLastOwner(teamId, accId))
            throw new AccessDeniedException(GmcMessageSource.message("err.team-leave-last-owner", new Object[0]));

        teamMemberRepo.deleteById(new TeamMemberId(teamId, accId));

        sendTeamsToUser(accId);

        sendTeamsToMembers(teamId);

        evtPublisher.publish(new Event(ActivityEventType.ACCOUNT_CLUSTERS_CHANGED, accId));
    }

    /**
     * Does member associate self team has authority.
     *
     * @param accId Account id.
     * @param teamId Team id.
     * @param authority Authority.
     */
    public boolean hasAuthority(UUID accId, UUID teamId, Authority authority) {
        return teamMemberRepo.findById(new TeamMemberId(teamId, accId))
            .map(m -> m.getAuthorities().contains(authority))
            .orElse(false);
    }

    /**
     * List teams where account is member.
     *
     * @param accId Account id.
     * @return List of all teams where account is member.
     */
    public List<Team> teams(UUID accId) {
        List<Team> teams = teamRepo.findAccountTeams(accId);

        if (!globalTeamEnabled)
            teams.remove(GLOBAL_TEAM);

        return teams;
    }

    /**
     * List of team member ids.
     *
     * @param teamId Team Id.
     * @return List of account ids.
     */
    public List<UUID> teamMembers(UUID teamId) {
        return teamMemberRepo.findTeamAccounts(teamId);
    }

    /**
     * Does team without owner.
     *
     * @param teamId Team id.
     */
    private boolean hasNotOwner(UUID teamId) {
        if (GLOBAL_TEAM_ID.equals(teamId))
            return false;

        return teamMemberRepo.findByTeamId(teamId).stream()
            .noneMatch(m -> m.getAuthorities().contains(Authority.OWNER));
    }

    /**
     * Is last owner in team?
     *
     * @param teamId Team id.
     * @param accId Account id.
     * @return {@code true} If account is last owner in team.
     */
    private boolean isLastOwner(UUID teamId, UUID accId) {
        List<UUID> ownerIds = teamMemberRepo.findByTeamId(teamId).stream()
            .filter(m -> m.getAuthorities().contains(Authority.OWNER))
            .map(TeamMember::getAccountId)
            .collect(Collectors.toList());

        return ownerIds.size() == 1 && F.first(ownerIds).equals(accId);
    }

    /**
     * Send teams of every member of specified team to websocket.
     *
     * @param teamId Team id.
     */
    private void sendTeamsToMembers(UUID teamId) {
        teamMembers(teamId).forEach(this::sendTeamsToUser);
    }

    /**
     * Send account teams to websocket.
     *
     * @param accId Account ID.
     */
    private void sendTeamsToUser(UUID accId) {
        List<TeamResponse> teams = Utils.mapToList(teams(accId),
            t -> teamMapper.dtoToWebModel(t, accId));

        messagingTemplate.convertAndSendToUser(
            accId.toString(),
            StompDestinationPatterns.withTopicPrefix("/teams"),
            teams);
    }

    /**
     * Save account in team.
     *
     * @param teamId Team id.
     * @param accId Account id.
     * @param authorities Authorities.
     */
    private void saveMemberInTeam(UUID teamId, UUID accId, Set<Authority> authorities) {
        teamMemberRepo.save(new TeamMemberId(teamId, accId), new TeamMember(teamId, accId, authorities));
    }
}
