package org.renvano.gmc.feature.dto;

import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Feature a user is whitelisted for.
 */
@Data
@Accessors(chain = true)
public class UserFeature {
    /** Id. */
    private UUID id;

    /** User (account) id. */
    private UUID userId;

    /** Feature name. */
    private String feature;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(UserFeature.class, this);
    }
}
