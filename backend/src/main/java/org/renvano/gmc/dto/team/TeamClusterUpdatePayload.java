/*
 * Pairs the cluster id and team id, kept by the AttachedClusterId base, with the account that
 * started the update.
 */
package org.renvano.gmc.dto.team;

import java.util.UUID;

import lombok.Getter;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.AttachedClusterId;

@Getter
public class TeamClusterUpdatePayload extends AttachedClusterId {
    private final Account initiator;

    public TeamClusterUpdatePayload(UUID clusterId, UUID teamId, Account initiator) {
        super(clusterId, teamId);

        this.initiator = initiator;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(TeamClusterUpdatePayload.class, this);
    }
}
