/*
 * Links an account UUID to a Stripe customer id string, stored in the StripeCustomerMappingCache
 * on the USERS_IGNITE instance. The account id is the cache key, so lookup by account is a key
 * read, while lookup by customer id goes through a derived query. Both throwing finders turn an
 * empty result into an EntityNotFoundException with a localized message that carries the searched
 * id.
 */
package org.renvano.gmc.repositories.stripe;

import java.util.Optional;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.stripe.StripeCustomerMapping;
import org.renvano.gmc.springdata.GccRepository;

import static org.renvano.gmc.messages.GmcMessageSource.message;

@RepositoryConfig(cacheName = "StripeCustomerMappingCache", igniteInstance = "USERS_IGNITE")
public interface StripeCustomerMappingRepository extends GccRepository<StripeCustomerMapping, UUID> {
    /**
     * Works only because save stores each mapping under its account id as the key.
     */
    default StripeCustomerMapping findByAccountId(UUID accountId) {
        return findById(accountId)
            .orElseThrow(() ->
                new EntityNotFoundException(message("err.stripe-mapping-not-found-by-id", accountId)));
    }

    /**
     * Throwing form of the Optional query below, for callers that treat a missing customer as an
     * error.
     */
    default StripeCustomerMapping findByCustomerIdOrThrow(String cusId) {
        return findByCustomerId(cusId)
            .orElseThrow(() ->
                new EntityNotFoundException(message("err.stripe-mapping-not-found-by-customer-id", cusId)));
    }

    Optional<StripeCustomerMapping> findByCustomerId(String customerId);

    /**
     * Uses the account id both as the cache key and inside the entity, which is what lets
     * findByAccountId find it by key.
     */
    default void save(UUID accountId, String customerId) {
        this.save(accountId, new StripeCustomerMapping(accountId, customerId));
    }
}
