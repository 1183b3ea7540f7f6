package org.renvano.gmc.dto.team;

import lombok.Data;

/**
 * Request to rename a team.
 */
@Data
public class TeamUpdateRequest {
    /** New team name. */
    private String name;
}
