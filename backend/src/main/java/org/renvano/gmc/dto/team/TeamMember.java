package org.renvano.gmc.dto.team;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;

import org.apache.ignite.internal.util.tostring.GridToStringInclude;
import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Class represents a member in a team.
 * It states all user roles in specified team.
 */
@Getter
public class TeamMember {
    /** Team id. */
    private final UUID teamId;

    /** Account id. */
    private final UUID accountId;

    /** Authorities of member in a team. */
    @GridToStringInclude
    private final Set<Authority> authorities;

    /**
     * Creates instance of TeamMember.
     *
     * @param teamId Team id.
     * @param accountId Account id.
     * @param authorities Authorities.
     */
    public TeamMember(UUID teamId, UUID accountId, Set<Authority> authorities) {
        this.teamId = teamId;
        this.accountId = accountId;
        this.authorities = new HashSet<>(authorities);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(TeamMember.class, this);
    }
}
