package org.renvano.gmc.query.service;

import java.util.Collection;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Collectors;

import org.renvano.gmc.db.EntityAlreadyExistsException;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.query.Query;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.repositories.query.QueryRepository;

/**
 * Provides functionality for interaction with query repository.
 *
 * @param <T> type of query
 */
public abstract class AbstractQueryService<T extends Query> {
    private final QueryRepository<T> repo;

    /**
     * @param repo Repository.
     */
    public AbstractQueryService(QueryRepository<T> repo) {
        this.repo = repo;
    }

    /**
     * @param qry Query.
     * @throws EntityAlreadyExistsException If query already saved.
     */
    public void create(T qry) {
        if (repo.findByIdAndAccountId(qry.getId(), qry.getAccountId()).isPresent()) {
            throw new EntityAlreadyExistsException(GmcMessageSource.message("err.query-already-exists", new Object[]{qry.getId()}));
        }

        repo.save(qry.getId(), qry);
    }

    /**
     * Updates query info.
     *
     * @param qry Query consists of new data.
     * @throws EntityNotFoundException If query doesn't exist.
     */
    public void update(T qry) {
        T old = repo.findByIdAndAccountId(qry.getId(), qry.getAccountId())
            .orElseThrow(() -> new EntityNotFoundException(GmcMessageSource.message("err.query-not-found", new Object[]{qry.getId()})));

        qry.setCreatedAt(old.getCreatedAt());

        repo.save(qry.getId(), qry);
    }

    /**
     * @param id Query ID.
     * @param accId Account ID.
     * @throws EntityNotFoundException If query doesn't exist.
     */
    public void delete(UUID id, UUID accId) {
        Query qry = find(id, accId);

        repo.deleteById(qry.getId());
    }

    /**
     * @param id Query ID.
     * @param accId Account ID.
     * @throws EntityNotFoundException If query doesn't exist.
     */
    public T find(UUID id, UUID accId) {
        return repo.findByIdAndAccountId(id, accId)
            .orElseThrow(() -> new EntityNotFoundException(GmcMessageSource.message("err.query-not-found", new Object[]{id})));
    }

    /**
     * @param id Query ID.
     * @param accId Account ID.
     */
    public boolean isExistsByIdAndAccountId(UUID id, UUID accId) {
        return repo.findByIdAndAccountId(id, accId).isPresent();
    }


    /**
     * @param accId Account ID.
     */
    public Collection<T> findAllByAccountId(UUID accId) {
        return repo.findByAccountId(accId).stream()
            .sorted(Comparator.comparing(Query::getCreatedAt))
            .collect(Collectors.toList());
    }

}
