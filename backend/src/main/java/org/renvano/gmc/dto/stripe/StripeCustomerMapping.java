package org.renvano.gmc.dto.stripe;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stripe customer of an account.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StripeCustomerMapping {
    /** Account id. */
    private UUID accountId;

    /** Stripe customer id. */
    private String customerId;
}
