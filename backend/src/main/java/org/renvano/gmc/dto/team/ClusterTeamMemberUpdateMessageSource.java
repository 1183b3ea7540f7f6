/*
 * Adds a cluster id and tag to the team member update message source, so one value holds the
 * member, team, initiator and cluster of an update.
 */
package org.renvano.gmc.dto.team;

import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * With callSuper false, the generated equals and hashCode compare only cluster id and tag, not the
 * inherited names, team or initiator.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ClusterTeamMemberUpdateMessageSource extends TeamMemberUpdateMessageSource {
    private final UUID clusterId;

    private final String clusterTag;

    public ClusterTeamMemberUpdateMessageSource(
        String firstName, String lastName, UUID teamId, String teamName, String initiatorEmail,
        UUID clusterId, String clusterTag
    ) {
        super(firstName, lastName, teamId, teamName, initiatorEmail);

        this.clusterId = clusterId;
        this.clusterTag = clusterTag;
    }

    public ClusterTeamMemberUpdateMessageSource(
        UUID teamId, String teamName, String initiatorEmail,
        UUID clusterId, String clusterTag
    ) {
        // Member names are left null here.
        this(null, null, teamId, teamName, initiatorEmail, clusterId, clusterTag);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(ClusterTeamMemberUpdateMessageSource.class, this);
    }
}
