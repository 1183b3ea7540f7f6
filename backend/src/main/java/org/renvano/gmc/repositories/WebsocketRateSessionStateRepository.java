/*
 * Ignite-backed repository holding websocket rate session state in WebsocketRateSessionStateCache
 * of USERS_IGNITE, keyed by UUID, with no operations of its own.
 */
package org.renvano.gmc.repositories;

import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.ratelimiter.WebsocketRateSessionState;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "WebsocketRateSessionStateCache", igniteInstance = "USERS_IGNITE")
public interface WebsocketRateSessionStateRepository extends GccRepository<WebsocketRateSessionState, UUID> {
}
