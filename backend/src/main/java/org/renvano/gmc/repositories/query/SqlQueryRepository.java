package org.renvano.gmc.repositories.query;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.query.SqlQuery;

/**
 * SQL query repository
 */
@RepositoryConfig(cacheName = "SqlQueryCache", igniteInstance = "USERS_IGNITE")
public interface SqlQueryRepository extends QueryRepository<SqlQuery> {
}
