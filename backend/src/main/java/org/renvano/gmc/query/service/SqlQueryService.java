/*
 * Spring transactional service for SQL queries; all its behaviour comes from AbstractQueryService,
 * bound to the SQL query repository it receives.
 */
package org.renvano.gmc.query.service;

import org.renvano.gmc.dto.query.SqlQuery;
import org.renvano.gmc.repositories.query.SqlQueryRepository;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SqlQueryService extends AbstractQueryService<SqlQuery> {
    public SqlQueryService(SqlQueryRepository repo) {
        super(repo);
    }
}
