/*
 * Identifies a team member by the pair of team id and account id. Equality, hashing and ordering
 * all use only these two fields, so instances can key hash maps or sorted sets.
 */
package org.renvano.gmc.dto.team;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

import lombok.Getter;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Class represents unique id of {@link TeamMember}.
 */
@Getter
public class TeamMemberId implements Comparable<TeamMemberId>, Serializable {
    /**
     * Orders by team id first and by account id only on ties, so all members of one team sort
     * together. A null id throws NullPointerException.
     */
    private static final Comparator<TeamMemberId> COMPARATOR = Comparator
        .comparing(TeamMemberId::getTeamId)
        .thenComparing(TeamMemberId::getAccountId);

    /** Team id. */
    private final UUID teamId;

    /** Account id. */
    private final UUID accountId;

    /**
     * Creates instance of TeamMemberId.
     *
     * @param teamId Team id.
     * @param accountId Account id.
     */
    public TeamMemberId(UUID teamId, UUID accountId) {
        this.teamId = teamId;
        this.accountId = accountId;
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        if (this == o)
            return true;
        // The instanceof check also accepts subclasses such as the update payload. A payload
        // therefore equals a plain id that has the same two fields.
        if (!(o instanceof TeamMemberId)) {
            return false;
        }
        TeamMemberId id = (TeamMemberId) o;
        return Objects.equals(teamId, id.teamId) &&
            Objects.equals(accountId, id.accountId);
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        return Objects.hash(teamId, accountId);
    }

    /** {@inheritDoc} */
    @Override public int compareTo(TeamMemberId o) {
        return COMPARATOR.compare(this, o);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(TeamMemberId.class, this);
    }
}
