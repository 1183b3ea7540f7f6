package org.renvano.gmc.repositories;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata22.repository.config.Query;
import org.apache.ignite.springdata22.repository.config.RepositoryConfig;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.team.Team;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Team repository.
 */
@RepositoryConfig(cacheName = "TeamCache", igniteInstance = "USERS_IGNITE")
public interface TeamRepository extends GccRepository<Team, UUID> {
    /**
     * Select all account teams.
     *
     * @param accountId Account ID.
     * @return Teams account member of.
     */
    @Query("SELECT t.* FROM TeamMember m INNER JOIN team t  ON m.teamId = t.id WHERE m.accountId = $1")
    List<Team> findAccountTeams(UUID accountId);

    /**
     * Find team by id.
     *
     * @param teamId Team ID.
     * @return Team.
     */
    default Team findByTeamId(UUID teamId) {
        return findById(teamId)
            .orElseThrow(() -> new EntityNotFoundException(GmcMessageSource.message("err.team-not-found-by-id", teamId)));
    }
}
