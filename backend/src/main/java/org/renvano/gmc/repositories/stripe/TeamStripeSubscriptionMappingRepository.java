/*
 * Records which Stripe subscriptions belong to which team in an Ignite cache, each with an active
 * flag. The key combines team id and subscription id, so one team can hold several subscriptions
 * and one subscription id can appear under several teams.
 */
package org.renvano.gmc.repositories.stripe;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.stripe.TeamStripeSubscriptionId;
import org.renvano.gmc.dto.stripe.TeamStripeSubscriptionMapping;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "TeamStripeSubscriptionMappingCache", igniteInstance = "USERS_IGNITE")
public interface TeamStripeSubscriptionMappingRepository extends GccRepository<TeamStripeSubscriptionMapping, TeamStripeSubscriptionId> {
    List<TeamStripeSubscriptionMapping> findByTeamId(UUID teamId);

    /**
     * Returns an Optional, so callers expect at most one active mapping per team; save does not
     * clear the flag on a team's other mappings.
     */
    Optional<TeamStripeSubscriptionMapping> findByTeamIdAndActiveTrue(UUID teamId);

    /**
     * Returns a list because the composite key lets the same subscription id sit under more than
     * one team.
     */
    List<TeamStripeSubscriptionMapping> findBySubscriptionId(String subscriptionId);

    List<TeamStripeSubscriptionMapping> findAllByActiveTrue();

    /**
     * Builds the key from the same team and subscription ids as the entity, so saving that pair
     * again with a new active flag targets the same key.
     */
    default void save(UUID teamId, String subscriptionId, boolean active) {
        save(new TeamStripeSubscriptionId(teamId, subscriptionId),
            new TeamStripeSubscriptionMapping(teamId, subscriptionId, active));
    }
}
