/*
 * Ignite-backed repository for trigger contexts in TriggerContextCache, keyed by TriggerContextId,
 * with a derived query listing every context that belongs to one alert.
 */
package org.renvano.gmc.repositories;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.alert.TriggerContext;
import org.renvano.gmc.dto.alert.TriggerContextId;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "TriggerContextCache", igniteInstance = "USERS_IGNITE")
public interface TriggerContextRepository extends GccRepository<TriggerContext, TriggerContextId> {
    List<TriggerContext> findByAlertId(UUID alertId);
}
