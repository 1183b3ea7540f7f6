/*
 * Stores running queries in an Ignite-backed Spring Data repository, keyed by cluster id plus
 * query id. It also defines how request parameters become Querydsl filters. customize is the
 * default binding set and adds a between-timestamp range filter on startedAt.
 * customizeWithoutStartedAt excludes startedAt first and then applies the same shared defaults.
 */
package org.renvano.gmc.ai3.query.repository;

import java.util.Optional;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.ai3.query.dto.QRunningQuery;
import org.renvano.gmc.ai3.query.dto.RunningQuery;
import org.renvano.gmc.ai3.query.dto.RunningQueryKey;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.repositories.BetweenTimestampBinding;
import org.renvano.gmc.springdata.GccRepository;
import org.renvano.gmc.springdata.query.GccQueryPredicateExecutor;
import org.springframework.data.querydsl.binding.QuerydslBinderCustomizer;
import org.springframework.data.querydsl.binding.QuerydslBindings;

@RepositoryConfig(igniteInstance = "COMPUTE_IGNITE", cacheName = "RunningQueryCache")
public interface RunningQueryRepository
        extends GccRepository<RunningQuery, RunningQueryKey>,
        GccQueryPredicateExecutor<RunningQuery>,
        QuerydslBinderCustomizer<QRunningQuery> {

    /**
     * Looks up by the composite key and throws EntityNotFoundException, with a message that
     * includes the key, instead of returning an empty Optional.
     */
    default RunningQuery findById(UUID clusterId, UUID qryId) {
        RunningQueryKey key = new RunningQueryKey(clusterId, qryId);

        return findById(key).orElseThrow(() -> new EntityNotFoundException(
                GmcMessageSource.message("err.query-not-found-by-id", key)));
    }

    @Override
    default void customize(QuerydslBindings bindings, QRunningQuery root) {
        defaultBindings(bindings, root);
        bindings.bind(root.startedAt).all(new BetweenTimestampBinding());
    }

    /**
     * The exclusion is applied before the shared defaults, so startedAt can never be used as a
     * request filter in this variant.
     */
    static void customizeWithoutStartedAt(QuerydslBindings bindings, QRunningQuery root) {
        bindings.excluding(root.startedAt);
        defaultBindings(bindings, root);
    }

    static void defaultBindings(QuerydslBindings bindings, QRunningQuery root) {
        // Request parameters for the id path are ignored, so the id cannot be used as a filter.
        bindings.excluding(root.id);

        //Subtypes.
        bindings.bind(root.queryType).as("type").all((path, value) -> Optional.of(path.in(value)));

        //String fields.
        bindings.bind(root.sql, root.schema, root.errorMessage, root.initiatorNode).firstOptional((path, optValue) ->
                optValue.map(path::containsIgnoreCase));

        // Example: with a duration of 5000 and a current time of 100000 ms, a query matches if its
        // duration is at least 5000, or if its duration is null and it started at or before 95000.
        bindings.bind(root.duration).first((path, duration) ->
                path.goe(duration).or(
                        path.isNull().and(root.startedAt.loe(System.currentTimeMillis() - duration))
                )
        );
    }
}
