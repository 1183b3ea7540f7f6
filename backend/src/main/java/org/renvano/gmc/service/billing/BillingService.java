package org.renvano.gmc.service.billing;

import java.util.UUID;

/**
 * Billing service interface for managing billing customers.
 */
public interface BillingService {
    /**
     * Creates a billing customer for the given account.
     *
     * @param accountId Account ID.
     * @param email Account email.
     */
    void createBillingCustomer(UUID accountId, String email);

    /**
     * Updates the billing customer email for the given account.
     *
     * @param accountId Account ID.
     * @param email New email.
     */
    void updateCustomerEmail(UUID accountId, String email);

    /**
     * Deletes the Stripe customer mapping for the given account.
     *
     * @param accountId Account ID.
     */
    void deleteStripeCustomerMapping(UUID accountId);
}
