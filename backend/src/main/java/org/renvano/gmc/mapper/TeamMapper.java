/*
 * Converts team and team-member records into web response models, and team requests back into team
 * records. Building a team response loads its members and maps each through the member overload,
 * which looks up the account and its newest Spring session access time. Cluster teams get a
 * display name built from the cluster's tag. The request mappers set creation time and type, or
 * carry them over on update.
 */
package org.renvano.gmc.mapper;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.team.Team;
import org.renvano.gmc.dto.team.TeamCreateRequest;
import org.renvano.gmc.dto.team.TeamMember;
import org.renvano.gmc.dto.team.TeamMemberResponse;
import org.renvano.gmc.dto.team.TeamResponse;
import org.renvano.gmc.dto.team.TeamType;
import org.renvano.gmc.dto.team.TeamUpdateRequest;
import org.renvano.gmc.repository.TeamMemberRepository;
import org.renvano.gmc.service.AccountsService;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.utils.CollectionUtils;
import org.springframework.session.FindByIndexNameSessionRepository;
import org.springframework.session.Session;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class TeamMapper {
    private final TeamMemberRepository teamMemberRepo;

    private final FindByIndexNameSessionRepository<Session> sesRepo;

    private final ClusterService clusterSrvc;

    private final AccountsService accountsSrvc;

    /**
     * accId is the viewing account, passed on so each member response can mark whether it is the
     * viewer.
     */
    public TeamResponse dtoToWebModel(Team team, UUID accId) {
        List<TeamMember> members = teamMemberRepo.findByTeamId(team.getId());

        String name = team.getName();

        // For cluster teams the team id is used as the cluster id, and the stored name is
        // replaced, e.g. tag "prod" gives "prod's team".
        if (team.getType() == TeamType.CLUSTER)
            name = String.format("%s's team", clusterSrvc.findClusterInfo(team.getId()).getTag());

        return new TeamResponse(
            team.getId(),
            name,
            CollectionUtils.mapToList(members, m -> dtoToWebModel(m, accId)),
            TeamType.PERSONAL.equals(team.getType()),
            team.getType()
        );
    }

    public TeamMemberResponse dtoToWebModel(TeamMember member, UUID accId) {
        Account acc = accountsSrvc.findByAccountId(member.getAccountId());

        // The newest last-access time, in epoch milliseconds, among all Spring sessions of the
        // member's username. It is null when the user has no session.
        Long lastActivity = sesRepo.findByPrincipalName(acc.getUsername()).values()
            .stream()
            .map(ses -> ses.getLastAccessedTime().toEpochMilli())
            .max(Comparator.naturalOrder())
            .orElse(null);

        boolean isMe = member.getAccountId().equals(accId);

        return new TeamMemberResponse(acc, member.getAuthorities(), isMe, lastActivity);
    }

    public Team webModelToDto(TeamCreateRequest req) {
        // New teams always get the current time as creation time and the REGULAR type.
        return new Team(req.getId(), req.getName(), System.currentTimeMillis(), TeamType.REGULAR);
    }

    /**
     * Only the name comes from the request; id, creation time and type are kept from the existing
     * team.
     */
    public static Team webModelToDto(Team team, TeamUpdateRequest req) {
        return new Team(team.getId(), req.getName(), team.getCreatedAt(), team.getType());
    }
}
