package org.renvano.gmc.repositories;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata22.repository.config.Query;
import org.apache.ignite.springdata22.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.team.TeamMember;
import org.renvano.gmc.dto.team.TeamMemberId;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Team users repository.
 */
@RepositoryConfig(cacheName = "TeamMemberCache", igniteInstance = "USERS_IGNITE")
public interface TeamMemberRepository extends GccRepository<TeamMember, TeamMemberId> {
    /**
     * Find all users in team.
     *
     * @param teamId Team ID
     * @return Account IDs.
     */
    @Query("SELECT accountId FROM TeamMember WHERE teamId = $1")
    List<UUID> findTeamAccounts(UUID teamId);

    /**
     * Find all team members.
     *
     * @param teamId Team ID
     * @return Team members.
     */
    List<TeamMember> findByTeamId(UUID teamId);

    /**
     * Find teams.
     *
     * @param accountId Account ID.
     * @return Teams account member of.
     */
    @Query("SELECT teamId FROM TeamMember WHERE accountId = $1")
    List<UUID> findAccountTeams(UUID accountId);

    /**
     * Delete all account teams members.
     *
     * @param accId Account ID.
     */
    void deleteAllByAccountId(UUID accId);

    /** Delete all team members. */
    void deleteAllByTeamId(UUID teamId);
}
