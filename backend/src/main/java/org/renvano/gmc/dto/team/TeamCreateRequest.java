package org.renvano.gmc.dto.team;

import java.util.UUID;

import lombok.Data;

/**
 * Request to create a team.
 */
@Data
public class TeamCreateRequest {
    /** Team id. */
    private UUID id;

    /** Team name. */
    private String name;
}
