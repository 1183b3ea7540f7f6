/*
 * Spring transactional service that applies the shared saved-query operations to scan queries
 * through their repository.
 */
package org.renvano.gmc.services.query;

import org.renvano.gmc.dto.query.ScanQuery;
import org.renvano.gmc.repositories.query.ScanQueryRepository;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * ScanQueryService.
 */
@Service
@Transactional
public class ScanQueryService extends QueryService<ScanQuery> {
    public ScanQueryService(final ScanQueryRepository repo) {
        super(repo);
    }
}
