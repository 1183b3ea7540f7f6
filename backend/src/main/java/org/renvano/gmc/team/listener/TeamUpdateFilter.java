/*
 * Looks up a team by ID and reports whether update notifications for it should be skipped, based
 * only on the team's type.
 */
package org.renvano.gmc.team.listener;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.dto.team.Team;
import org.renvano.gmc.dto.team.TeamType;
import org.renvano.gmc.service.TeamService;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class TeamUpdateFilter {
    private final TeamService teamSrvc;

    /**
     * @param teamId Team ID.
     * @return true if notification should be skipped.
     */
    public boolean skipNotificationByTeam(UUID teamId) {
        Team team = teamSrvc.getTeam(teamId);
        // Every type other than REGULAR yields true, so only regular teams get notifications.
        return team.getType() != TeamType.REGULAR;
    }
}
