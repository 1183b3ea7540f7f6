/*
 * Holds the member names, team and initiator email for a team member update notification. Lombok
 * generates the five-argument constructor, the getters, and equals over all fields.
 */
package org.renvano.gmc.dto.team;

import java.io.Serializable;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Message source for team member update notifications.
 */
@AllArgsConstructor
@Getter
@EqualsAndHashCode
public class TeamMemberUpdateMessageSource implements Serializable {
    private final String firstName;

    private final String lastName;

    private final UUID teamId;

    private final String teamName;

    /** Initiator email. */
    private final String initiatorEmail;

    /**
     * For updates where the member names are unknown; both stay null.
     */
    public TeamMemberUpdateMessageSource(UUID teamId, String teamName, String initiatorEmail) {
        this(null, null, teamId, teamName, initiatorEmail);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(TeamMemberUpdateMessageSource.class, this);
    }
}
