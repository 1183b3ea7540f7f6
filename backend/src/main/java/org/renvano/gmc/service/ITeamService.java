package org.renvano.gmc.service;

import java.util.UUID;

import org.renvano.gmc.dto.Account;

/**
 * Team service.
 */
public interface ITeamService {
    /** Creates personal team and add it as team member to global team. */
    void createPersonalTeam(Account acc);

    /**
     * Creates cluster team.
     *
     * @param clusterId Cluster id.
     * @param accId Which account should became owner.
     */
    void createClusterTeam(UUID clusterId, UUID accId);

    /** Deletes account from all teams. Deletes personal team. */
    void deleteAccountFromTeams(UUID accId);

    /** Adds account to global team. */
    void updateMemberInGlobalTeam(Account acc);
}
