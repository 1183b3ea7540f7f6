/*
 * For every account, turns each cluster attached to the account's personal team into a shared one.
 * For each such cluster it creates a CLUSTER-type team from the cluster id and adds the account to
 * it as a member holding every Authority. It then saves an attachment of the cluster to that new
 * team. The four repositories are used in exactly that order for each cluster.
 */
package org.renvano.gmc.db.migration.version;

import com.google.common.collect.Sets;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.AttachedCluster;
import org.renvano.gmc.dto.AttachedClusterId;
import org.renvano.gmc.dto.team.Authority;
import org.renvano.gmc.dto.team.Team;
import org.renvano.gmc.dto.team.TeamMember;
import org.renvano.gmc.dto.team.TeamMemberId;
import org.renvano.gmc.dto.team.TeamType;
import org.renvano.gmc.repository.AccountsRepository;
import org.renvano.gmc.repository.AttachedClusterRepository;
import org.renvano.gmc.repository.TeamMemberRepository;
import org.renvano.gmc.repository.TeamRepository;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Adding support for a shared cluster.
 */
@Component
@Slf4j
public class Version20221111 extends AbstractMigration {
    /** Accounts repository. */
    private final AccountsRepository accRepo;

    /** Attached cluster repository. */
    private final AttachedClusterRepository attachedClusterRepo;

    /** Teams repository. */
    private final TeamRepository teamRepo;

    /** Team member repository. */
    private final TeamMemberRepository teamMemberRepo;

    /** 
     * @param usersIgnite Cluster connection proxy.
     * @param accRepo Account repository.
     * @param attachedClusterRepo Attached cluster repository.
     * @param teamRepo Team repository.
     * @param teamMemberRepo Team member repository.
     */
    protected Version20221111(
        @Qualifier("USERS_IGNITE") GccProxy usersIgnite,
        AccountsRepository accRepo,
        AttachedClusterRepository attachedClusterRepo,
        TeamRepository teamRepo,
        TeamMemberRepository teamMemberRepo
    ) {
        super(usersIgnite);

        this.accRepo = accRepo;
        this.attachedClusterRepo = attachedClusterRepo;
        this.teamRepo = teamRepo;
        this.teamMemberRepo = teamMemberRepo;
    }

    /** {@inheritDoc} */
    @Override public void up() {
        for (Account acc : accRepo.findAll()) {
            // Only clusters attached to the account's personal team are read, and each of them
            // gets a team of its own.
            for (AttachedCluster cluster : attachedClusterRepo.findByTeamId(acc.getPersonalTeamId())) {
                UUID clusterId = cluster.getClusterId();

                // The team is built with the cluster id as its first argument, the current time
                // and no name. Its id is then read back and used as the key for every save below.
                Team team = new Team(clusterId, null, System.currentTimeMillis(), TeamType.CLUSTER);
                UUID teamId = team.getId();

                // The team is stored with saveIfAbsent, while the membership and the attachment
                // that follow use plain save.
                teamRepo.saveIfAbsent(teamId, team);

                teamMemberRepo.save(
                    new TeamMemberId(teamId, acc.getId()),
                    new TeamMember(teamId, acc.getId(), Sets.newHashSet(Authority.values()))
                );

                // The new attachment key combines cluster id and team id. Nothing here removes the
                // cluster's existing attachment to the personal team.
                attachedClusterRepo.save(new AttachedClusterId(clusterId, teamId), new AttachedCluster(clusterId, teamId));
            }
        }
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Adding support for a shared cluster.";
    }
}
