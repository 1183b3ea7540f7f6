/*
 * Stores QuerySession records in the QuerySessionCache of the COMPUTE_IGNITE instance, with keys
 * made of a cluster id and a global query id. It also defines how web filter parameters turn into
 * QueryDSL predicates, in one variant that filters by startedAt and one that does not.
 */
package org.renvano.gmc.query.repository;

import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.query.dto.QQuerySession;
import org.renvano.gmc.query.dto.QuerySession;
import org.renvano.gmc.query.dto.QuerySessionKey;
import org.renvano.gmc.repositories.BetweenTimestampBinding;
import org.renvano.gmc.springdata.GccRepository;
import org.renvano.gmc.springdata.query.GccQueryPredicateExecutor;
import org.springframework.data.querydsl.binding.QuerydslBinderCustomizer;
import org.springframework.data.querydsl.binding.QuerydslBindings;

/**
 * Repository for storing {@link QuerySession}.
 */
@RepositoryConfig(cacheName = "QuerySessionCache", igniteInstance = "COMPUTE_IGNITE")
public interface QuerySessionRepository extends GccRepository<QuerySession, QuerySessionKey>,
    GccQueryPredicateExecutor<QuerySession>, QuerydslBinderCustomizer<QQuerySession> {

    /**
     * Builds the composite key from both ids and throws EntityNotFoundException with the localized
     * "err.query-not-found-by-id" message when no record exists.
     */
    default QuerySession findQuerySession(UUID clusterId, String globalQryId) {
        QuerySessionKey key = new QuerySessionKey(clusterId, globalQryId);

        return findById(key).orElseThrow(
            () -> new EntityNotFoundException(GmcMessageSource.message("err.query-not-found-by-id", key))
        );
    }

    /**
     * Applies the shared bindings and then maps startedAt through BetweenTimestampBinding, so a
     * time range can be used as the filter.
     */
    @Override
    default void customize(QuerydslBindings bindings, QQuerySession root) {
        defaultBindings(bindings, root);

        bindings.bind(root.startedAt).all(new BetweenTimestampBinding());
    }

    /**
     * startedAt is excluded before the shared bindings are added, so request parameters for it are
     * not turned into a condition.
     */
    static void customizeWithoutStartedAt(QuerydslBindings bindings, QQuerySession root) {
        bindings.excluding(root.startedAt);

        defaultBindings(bindings, root);
    }

    /**
     * Identifiers and the stack trace are never filterable. The text fields match case-insensitive
     * substrings, and an empty value adds no condition. For the duration binding, with a value of
     * 5000 at current time 100000, a session matches if its duration is at least 5000, or if it
     * has no duration and started at or before 95000.
     */
    static void defaultBindings(QuerydslBindings bindings, QQuerySession root) {
        bindings.excluding(root.id, root.globalQueryId, root.stacktrace);

        bindings.bind(root.query, root.schemaName, root.failedReason, root.queryInitiatorId)
            .firstOptional((path, optValue) -> optValue.map(path::containsIgnoreCase));

        // Matches sessions with at least the given duration, including running ones (no duration yet) started long enough ago.
        bindings.bind(root.duration)
            .first((path, duration) -> path.goe(duration).or(
                path.isNull().and(root.startedAt.loe(System.currentTimeMillis() - duration)))
            );
    }
}
