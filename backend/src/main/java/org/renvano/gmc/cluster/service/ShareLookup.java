/*
 * Turns a share target name into a ShareEntry that is either a user account or one of the cluster
 * owner's regular teams, with an ID where one is found. The account lookup runs first, and teams
 * are searched only when no account has that name.
 */
package org.renvano.gmc.cluster.service;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.cluster.dto.NameType;
import org.renvano.gmc.cluster.dto.ShareEntry;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.team.Authority;
import org.renvano.gmc.dto.team.Team;
import org.renvano.gmc.dto.team.TeamType;
import org.renvano.gmc.service.AccountDetailsService;
import org.renvano.gmc.service.TeamService;
import org.renvano.gmc.utils.CollectionUtils;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ShareLookup {
    /** Accounts srvc. */
    private final AccountDetailsService accountsSrvc;

    /** Team srvc. */
    private final TeamService teamSrvc;

    /**
     * Searches by name.
     *
     * @param clusterOwnerId Cluster owner id.
     * @param name User's email or team name.
     */
    public ShareEntry findByName(UUID clusterOwnerId, String name) {
        try {
            Account acc = (Account)accountsSrvc.loadUserByUsername(name);

            // An account match wins even when one of the owner's teams has the same name.
            return new ShareEntry(name, NameType.USER, acc.getId());
        }
        catch (UsernameNotFoundException ignored) {
            Collection<Team> regularTeams = findRegularTeamsByAccountId(clusterOwnerId, name);

            // With two regular teams named ops where the owner holds OWNER only on the second, the
            // entry carries the second team's ID; if the owner holds OWNER on neither, the ID is
            // null.
            if (!F.isEmpty(regularTeams))
                return new ShareEntry(name, NameType.TEAM, firstWithOwnerPermission(clusterOwnerId, regularTeams));

            // With no account and no matching team, the entry is still typed USER but has a null
            // ID.
            return new ShareEntry(name, NameType.USER, null);
        }
    }

    /**
     * @param accId Account id.
     * @param name User's email or team name.
     */
    private Collection<Team> findRegularTeamsByAccountId(UUID accId, String name) {
        // Keeps only REGULAR teams whose name equals the argument exactly, case included, out of
        // the teams returned for the account.
        return CollectionUtils.mapToList(
                teamSrvc.teams(accId),
                team -> team.getType() == TeamType.REGULAR && team.getName().equals(name),
                Function.identity()
        );
    }

    /**
     * @param teams Teams.
     */
    private UUID firstWithOwnerPermission(UUID accId, Collection<Team> teams) {
        return teams
                .stream()
                .filter(t -> teamSrvc.hasAuthority(accId, t.getId(), Authority.OWNER))
                .findFirst()
                .map(Team::getId)
                .orElse(null);
    }
}
