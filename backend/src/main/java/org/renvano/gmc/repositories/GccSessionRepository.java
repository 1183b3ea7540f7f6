package org.renvano.gmc.repositories;

import java.util.Collection;
import java.util.UUID;

import org.apache.ignite.springdata22.repository.config.RepositoryConfig;
import org.renvano.gmc.springdata.GccRepository;
import org.renvano.gmc.web.security.GccSession;

/**
 * Ignite session repository.
 */
@RepositoryConfig(cacheName = "GccSessionCache", igniteInstance = "USERS_IGNITE")
public interface GccSessionRepository extends GccRepository<GccSession, String> {
    /**
     * Returns collection of session linked to provided account.
     * @param accId Account ID.
     * @return Collection of session for this user.
     */
    Collection<GccSession> findAllByAccountId(UUID accId);

    /**
     * Returns collection of all linked sessions.
     * @return Collection of all linked.
     */
    Collection<GccSession> findAllByAccountIdNotNull();
}
