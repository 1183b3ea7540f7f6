package org.renvano.gmc.services.billing;

import java.util.UUID;

/**
 * Service for work with billing.
 */
public interface BillingService {
    /**
     * Create billing customer.
     *
     * @param accId Account id.
     * @param email Account email.
     */
    public void createBillingCustomer(UUID accId, String email);

    /**
     * Update billing customer email.
     *
     * @param accId Account id.
     * @param email Account email.
     */
    public void updateCustomerEmail(UUID accId, String email);
}
