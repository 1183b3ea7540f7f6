/*
 * Spring transactional service that applies the shared saved-query operations to SQL queries
 * through their repository.
 */
package org.renvano.gmc.services.query;

import org.renvano.gmc.dto.query.SqlQuery;
import org.renvano.gmc.repositories.query.SqlQueryRepository;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * SqlQueryService.
 */
@Service
@Transactional
public class SqlQueryService extends QueryService<SqlQuery> {
    public SqlQueryService(final SqlQueryRepository repo) {
        super(repo);
    }
}
