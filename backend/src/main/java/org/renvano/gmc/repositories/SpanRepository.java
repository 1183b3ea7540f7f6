/*
 * Ignite-backed repository for tracing spans, held in SpanCache on the TRACES_IGNITE instance
 * rather than USERS_IGNITE, keyed by SpanId. It supports QueryDSL predicates, mapping web query
 * parameters onto them through customize, plus a derived lookup of all spans of one trace.
 */
package org.renvano.gmc.repositories;

import java.util.Optional;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.tracing.QSpan;
import org.renvano.gmc.dto.tracing.Span;
import org.renvano.gmc.dto.tracing.SpanId;
import org.renvano.gmc.springdata.GccRepository;
import org.springframework.data.querydsl.QuerydslPredicateExecutor;
import org.springframework.data.querydsl.binding.QuerydslBinderCustomizer;
import org.springframework.data.querydsl.binding.QuerydslBindings;

@RepositoryConfig(cacheName = "SpanCache", igniteInstance = "TRACES_IGNITE")
public interface SpanRepository
    extends GccRepository<Span, SpanId>, QuerydslPredicateExecutor<Span>, QuerydslBinderCustomizer<QSpan> {
    @Override
    default void customize(QuerydslBindings bindings, QSpan root) {
        // Only the first name value is used, as a case-insensitive substring match; no value adds
        // no filter.
        bindings.bind(root.name).firstOptional((path, optValue) -> optValue.map(path::containsIgnoreCase));
        // Node id parameters match by case-insensitive prefix, so abc matches ABC123; only the
        // first value of each counts.
        bindings
            .bind(root.stringEventNodeId, root.nodeConsistentId, root.eventNodeConsistentId)
            .firstOptional((path, optValue) -> optValue.map(path::startsWithIgnoreCase));

        bindings.bind(root.parentId).firstOptional((path, optValue) -> {
            // Without a parentId parameter no parent filter is applied.
            if (!optValue.isPresent())
                return Optional.empty();

            String val = optValue.get();

            // The literal "null" selects spans without a parent.
            if ("null".equals(val))
                return Optional.of(path.isNull());

            // Any other value must equal the parent id exactly.
            return Optional.of(path.eq(val));
        });

        // Start and end timestamps each take one value as a lower bound or two as an inclusive
        // range.
        bindings
            .bind(root.startTimestamp, root.endTimestamp)
            .all(new BetweenTimestampBinding());
    }

    Iterable<Span> findAllByTraceId(String traceId);
}
