package org.renvano.gmc.dto.team;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * REST response with team details.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TeamResponse {
    /** Team id. */
    private UUID id;

    /** Team name. */
    private String name;

    /** Team members. */
    private List<TeamMemberResponse> members;

    /** Whether the team is the personal team of the account. */
    private boolean personal;

    /** Team type. */
    private TeamType type;
}
