package org.renvano.gmc.dto.stripe;

import java.io.Serializable;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of a Stripe subscription of a team.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TeamStripeSubscriptionId implements Serializable {
    /** */
    private static final long serialVersionUID = 0L;

    /** Team id. */
    private UUID teamId;

    /** Stripe subscription id. */
    private String subscriptionId;
}
