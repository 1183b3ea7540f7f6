package org.renvano.gmc.repository;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.Query;
import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.team.TeamMember;
import org.renvano.gmc.dto.team.TeamMemberId;
import org.renvano.gmc.springdata.GccRepository;

/** Team members repository. */
@RepositoryConfig(cacheName = "TeamMemberCache", igniteInstance = "USERS_IGNITE")
public interface TeamMemberRepository extends GccRepository<TeamMember, TeamMemberId> {
    /**
     * Finds all team accounts.
     *
     * @param teamId Team id.
     * @return List of accounts.
     */
    @Query("SELECT accountId FROM TeamMember WHERE teamId = $1")
    List<UUID> findTeamAccounts(UUID teamId);

    /**
     * Finds all team members.
     *
     * @param teamId Team id.
     * @return List of team members.
     */
    List<TeamMember> findByTeamId(UUID teamId);

    /**
     * Finds all teams for account.
     *
     * @param accId Account id.
     * @return List of team ids.
     */
    @Query("SELECT teamId FROM TeamMember WHERE accountId = $1")
    List<UUID> findAccountTeams(UUID accId);

    /**
     * Deletes account from all teams.
     *
     * @param accId Account id.
     */
    void deleteAllByAccountId(UUID accId);

    /**
     * Deletes all members from team.
     *
     * @param teamId Team id.
     */
    void deleteAllByTeamId(UUID teamId);
}
