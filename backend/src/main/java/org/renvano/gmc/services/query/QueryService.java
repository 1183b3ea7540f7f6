/*
 * Creates, updates, deletes, finds and lists saved queries of one type over a QueryRepository,
 * scoped by account. Lookups always use both the query ID and the account ID. A missing entry
 * raises EntityNotFoundException, and creating a duplicate raises EntityAlreadyExistsException,
 * each with a message from GmcMessageSource.
 */
package org.renvano.gmc.services.query;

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
 * QueryService.
 */
public abstract class QueryService<T extends Query> {
    private final QueryRepository<T> repo;

    public QueryService(QueryRepository<T> repo) {
        this.repo = repo;
    }

    public void create(final T qry) {
        // The duplicate check uses the ID and the account, while save is keyed by the ID alone.
        if (repo.findByIdAndAccountId(qry.getId(), qry.getAccountId()).isPresent())
            throw new EntityAlreadyExistsException(GmcMessageSource.message("err.query-already-exists", new Object[] {qry.getId()}));
        repo.save(qry.getId(), qry);
    }

    public void update(final T qry) {
        // Only existence for this account is checked; the stored entry is then replaced by the
        // given one.
        repo.findByIdAndAccountId(qry.getId(), qry.getAccountId())
            .orElseThrow(() -> new EntityNotFoundException(GmcMessageSource.message("err.query-not-found", new Object[] {qry.getId()})));
        repo.save(qry.getId(), qry);
    }

    public void delete(final UUID id, final UUID accId) {
        // Going through find makes a query of another account fail with not found before anything
        // is deleted.
        Query qry = find(id, accId);
        repo.deleteById(qry.getId());
    }

    public T find(final UUID id, final UUID accId) {
        return repo.findByIdAndAccountId(id, accId)
            .orElseThrow(() -> new EntityNotFoundException(GmcMessageSource.message("err.query-not-found", new Object[] {id})));
    }

    /** @return {@code True} if entity with defined id exists. */
    public boolean isExistsByIdAndAccountId(UUID id, UUID accId) {
        return repo.findByIdAndAccountId(id, accId).isPresent();
    }

    public Collection<T> findAllByAccountId(final UUID accId) {
        // Queries are returned oldest first by creation time.
        return repo.findByAccountId(accId)
            .stream()
            .sorted(Comparator.comparing(Query::getCreatedAt))
            .collect(Collectors.toList());
    }
}
