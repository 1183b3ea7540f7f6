/*
 * Stores teams in the TeamCache of the USERS_IGNITE instance and adds two lookups: an SQL join
 * through TeamMember rows that returns every team an account belongs to, and a by-id fetch that
 * fails instead of returning empty.
 */
package org.renvano.gmc.repository;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.Query;
import org.apache.ignite.springdata.repository.config.RepositoryConfig;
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
     * Find all teams for account.
     *
     * @param accId Account id.
     * @return Teams.
     */
    @Query("SELECT t.* FROM TeamMember m INNER JOIN team t  ON m.teamId = t.id WHERE m.accountId = $1")
    List<Team> findAccountTeams(UUID accId);

    /**
     * @return Team by team id.
     */
    default Team findByTeamId(UUID teamId) {
        // A missing id throws EntityNotFoundException with the localized err.team-not-found-by-id
        // message, so callers get a Team or an exception, never null.
        return findById(teamId)
            .orElseThrow(() -> new EntityNotFoundException(GmcMessageSource.message("err.team-not-found-by-id", teamId)));
    }
}
