package org.renvano.gmc.dto.stripe;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stripe subscription of a team.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TeamStripeSubscriptionMapping {
    /** Team id. */
    private UUID teamId;

    /** Stripe subscription id. */
    private String subscriptionId;

    /** Whether the subscription is active. */
    private boolean active;
}
