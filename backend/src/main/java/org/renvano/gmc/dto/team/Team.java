package org.renvano.gmc.dto.team;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Team of accounts that share clusters.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Team {
    /** Team id (account id for a personal team, cluster id for a cluster team). */
    private UUID id;

    /** Team name. */
    private String name;

    /** Creation time in milliseconds. */
    private long createdAt;

    /** Team type. */
    private TeamType type;
}
