/*
 * Implements all three BillingService operations with empty bodies, so creating, updating or
 * deleting billing customers returns at once without any effect or error.
 */
package org.renvano.gmc.service.billing;

import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * No-operation implementation of BillingService.
 */
@Service
public class NoopBillingService implements BillingService {
    @Override
    public void createBillingCustomer(UUID accountId, String email) {
        // No-op
    }

    @Override
    public void updateCustomerEmail(UUID accountId, String email) {
        // No-op
    }

    /**
     * Accepts any account ID, null included, because the argument is never read.
     */
    @Override
    public void deleteStripeCustomerMapping(UUID accountId) {
        // No-op
    }
}
