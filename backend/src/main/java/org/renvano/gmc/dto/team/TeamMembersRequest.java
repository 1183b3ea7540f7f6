package org.renvano.gmc.dto.team;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * List of emails, that should be added to team.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class TeamMembersRequest {
    /** List of emails, that should be added to team. */
    @NotEmpty
    private Set<@NotBlank String> names;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(TeamMembersRequest.class, this);
    }
}
