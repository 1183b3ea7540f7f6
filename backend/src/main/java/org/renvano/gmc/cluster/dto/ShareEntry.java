package org.renvano.gmc.cluster.dto;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * User or team a cluster can be shared with.
 */
@Data
@AllArgsConstructor
public class ShareEntry {
    /** Name (e-mail or team name). */
    private String name;

    /** Type of the name. */
    private NameType type;

    /** Account or team id, {@code null} if not found. */
    private UUID id;
}
