package org.renvano.gmc.services.billing;

import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * No operation service for work with billing.
 */
@Service
public class NoopBillingService implements BillingService {
    /**
     * {@inheritDoc}
     */
    @Override
    public void createBillingCustomer(UUID accId, String email) {
        // No-op.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateCustomerEmail(UUID accId, String email) {
        // No-op.
    }
}
