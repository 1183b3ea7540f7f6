/*
 * Spring transactional service for scan queries; all its behaviour comes from
 * AbstractQueryService, bound to the scan query repository it receives.
 */
package org.renvano.gmc.query.service;

import org.renvano.gmc.dto.query.ScanQuery;
import org.renvano.gmc.repositories.query.ScanQueryRepository;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ScanQueryService extends AbstractQueryService<ScanQuery> {

    public ScanQueryService(ScanQueryRepository repo) {
        super(repo);
    }

}
