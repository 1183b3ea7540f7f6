package org.renvano.gmc.repositories.query;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import org.renvano.gmc.dto.query.Query;
import org.renvano.gmc.springdata.GccRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Query repository abstraction.
 */
@NoRepositoryBean
public interface QueryRepository<T extends Query> extends GccRepository<T, UUID> {

    /**
     * Find query by query id and account id.
     * @param querySqlId Query id.
     * @param accountId Account id.
     */
    Optional<T> findByIdAndAccountId(UUID querySqlId, UUID accountId);

    /**
     * Find queries by account id.
     * @param accountId Account id.
     */
    Collection<T> findByAccountId(UUID accountId);
}
