/*
 * Adds the initiating account to a team member id. It inherits equals, hashCode and compareTo
 * unchanged, so payloads with the same team and account ids are equal whatever their initiators.
 */
package org.renvano.gmc.dto.team;

import java.util.UUID;

import lombok.Getter;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.dto.Account;

@Getter
public class TeamMemberUpdatePayload extends TeamMemberId {
    /** Update initiator. */
    private final Account initiator;

    public TeamMemberUpdatePayload(UUID teamId, UUID accId, Account initiator) {
        super(teamId, accId);

        this.initiator = initiator;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(TeamMemberUpdatePayload.class, this);
    }
}
