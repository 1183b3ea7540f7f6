package org.renvano.gmc.repositories.query;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.query.ScanQuery;

/**
 * Scan query repository
 */
@RepositoryConfig(cacheName = "ScanQueryCache", igniteInstance = "USERS_IGNITE")
public interface ScanQueryRepository extends QueryRepository<ScanQuery> {
}
