/*
 * Declares the trace repository over an Ignite cache, with cluster-scoped finders and a default
 * query returning completed traces that have at least one span matching a Querydsl predicate. That
 * query serializes the span predicate to SQL, joins its distinct trace ids against the trace
 * table, and runs the text with the predicate constants and the page request as parameters.
 */
package org.renvano.gmc.repositories;

import com.querydsl.core.types.Predicate;
import com.querydsl.sql.SQLSerializer;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.tracing.QSpan;
import org.renvano.gmc.dto.tracing.QTrace;
import org.renvano.gmc.dto.tracing.Trace;
import org.renvano.gmc.springdata.GccRepository;
import org.renvano.gmc.springdata.query.QueryPredicateExecutorImpl;
import org.renvano.gmc.springdata.query.QueryUtils;
import org.springframework.data.domain.Pageable;
import org.springframework.data.querydsl.QuerydslPredicateExecutor;
import org.springframework.stereotype.Repository;

@Repository("GmcTraceRepository")
@RepositoryConfig(cacheName = "TraceCache", igniteInstance = "TRACES_IGNITE")
public interface TraceRepository extends GccRepository<Trace, String>, QuerydslPredicateExecutor<Trace> {
    List<Trace> findByCompletedTrueAndClusterId(UUID clusterId, Pageable pageable);

    /**
     * Empty when the id exists only under another cluster.
     */
    Optional<Trace> findByIdAndClusterId(String id, UUID clusterId);

    /**
     * Finds completed traces by spans which match with the span filter.
     */
    @SuppressWarnings("unchecked")
    default List<Trace> findCompletedTracesBySpanPredicate(Predicate spanPred, Pageable pageable) {
        SQLSerializer res = new SQLSerializer(QueryPredicateExecutorImpl.CONFIGURATION)
                                                            .append("SELECT DISTINCT traceId FROM ")
                                                            .append(QSpan.span.toString())
                                                            .append(" WHERE ");

        // handle appends the predicate's SQL to res and returns that same serializer, so subQry
        // holds the whole subquery text.
        SQLSerializer subQry = res.handle(spanPred);

        // Constants gathered during serialization, in the order their placeholders appear in the
        // subquery.
        List<Object> params = subQry.getConstants();

        // The page request goes after every predicate constant, leaving those positions unchanged.
        params.addAll(Collections.singletonList(pageable));

        // DISTINCT in the subquery makes a trace matched by several spans join only once.
        String sqlQry = "SELECT t._VAL FROM " + QTrace.trace + " as t, (" + subQry + ") as s"
                + " WHERE t.id=s.traceId"
                + " AND t.completed = true";

        return QueryUtils.transformToList(query(QueryUtils.prepareQuery(sqlQry, params)));
    }
}
