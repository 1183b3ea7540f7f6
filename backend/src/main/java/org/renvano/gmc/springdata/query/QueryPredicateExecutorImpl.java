/*
 * Runs Querydsl predicates as SQL field queries against an Ignite cache and returns the cached
 * values of one domain type. Each lookup builds a SQLSerializer through prepareSelectQuery or
 * prepareSqlQuery, which emit SELECT _VAL or SELECT COUNT(*) over the type's table, with an
 * optional USE INDEX hint and a WHERE clause rendered from the predicate. executeQuery0 binds the
 * serializer's constants followed by any extra arguments such as a Pageable, tags the query with
 * an initiator id and runs it on the cache, and executeQuery turns the cursor into a list. The
 * reverse multi-query search splits a numeric range into descending slices until one page is
 * filled.
 */
package org.renvano.gmc.springdata.query;

import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.sql.Configuration;
import com.querydsl.sql.SQLSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.cache.CacheException;

import org.apache.ignite.cache.query.QueryCancelledException;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.internal.util.typedef.X;
import org.apache.ignite.springdata.proxy.IgniteCacheProxy;
import org.renvano.gmc.utils.CollectionUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.repository.core.RepositoryMetadata;
import org.springframework.data.repository.query.FluentQuery;

import static org.apache.ignite.internal.processors.query.QueryUtils.typeName;

public class QueryPredicateExecutorImpl<T> implements GccQueryPredicateExecutor<T> {

    /**
     * Shared by every instance, so all serializers render with the same Ignite SQL templates.
     */
    public static final Configuration CONFIGURATION = new Configuration(IgniteSQLTemplates.DEFAULT);

    private final IgniteCacheProxy<?, ?> cache;
    private final Class<?> type;
    /**
     * Upper bound on the slice queries findAllWithMultipleQueriesReverse issues per call; a range
     * narrower than this is queried in one slice.
     */
    public final long maxQryCnt;

    public QueryPredicateExecutorImpl(IgniteCacheProxy<?, ?> cache, RepositoryMetadata metadata, long maxQryCnt) {
        this.cache = cache;
        this.type = metadata.getDomainType();
        this.maxQryCnt = maxQryCnt;
    }

    /** {@inheritDoc} */
    @Override public Optional<T> findOne(Predicate pred) {
        // Passes PageRequest.of(0, 1) as an extra query argument and keeps only the first row, if
        // any.
        return CollectionUtils.fromNullableCollection(this.<T>executeQuery(prepareSelectQuery(pred), PageRequest.of(0, 1)))
            .findFirst();
    }

    /** {@inheritDoc} */
    @Override public Iterable<T> findAll(Predicate pred) {
        return executeQuery(prepareSelectQuery(pred));
    }

    /** {@inheritDoc} */
    @Override public Iterable<T> findAll(Predicate pred, Sort sort) {
        return executeQuery(prepareSelectQuery(pred), sort);
    }

    /** {@inheritDoc} */
    @Override
    public Iterable<T> findAll(Predicate pred, OrderSpecifier<?>... orders) {
        Sort sort = Sort.by(QueryUtils.mapQryDslOrderSpecifiersToOrders(orders));
        return executeQuery(prepareSelectQuery(pred), sort);
    }

    /** {@inheritDoc} */
    @Override
    public Iterable<T> findAll(OrderSpecifier<?>... orders) {
        Sort sort = Sort.by(QueryUtils.mapQryDslOrderSpecifiersToOrders(orders));
        // No predicate is given, so prepareSqlQuery receives null and no WHERE clause is emitted.
        return executeQuery(prepareSqlQuery("SELECT _VAL FROM " + typeName(this.type)), sort);
    }

    /** {@inheritDoc} */
    @Override public Page<T> findAll(Predicate pred, Pageable pageable) {
        // The page is built with a total of 0 instead of running a separate count query.
        return (Page<T>)new PageImpl<>(executeQuery(prepareSelectQuery(pred), pageable), pageable, 0);
    }

    @Override
    public void doWithAllPaged(Predicate pred, Consumer<T> action, int pageSize) {
        // Requests consecutive pages, applying action to each element in order, until a page is
        // empty or its reported total is below pageSize.
        for (int pageNum = 0; pageNum < Integer.MAX_VALUE; pageNum++) {
            Page<T> page = findAll(pred, PageRequest.of(pageNum, pageSize));
            if (F.isEmpty(page))
                break;
            page.forEach(action);
            if (page.getTotalElements() < pageSize)
                break;
        }
    }

    @Override
    public List<T> findAllWithMultipleQueriesReverse(
        Predicate pred,
        NumberPath<Long> path,
        long from,
        long to,
        Pageable pageable,
        UUID initiatorId,
        String... idxHints
    ) {
        if (pageable.isUnpaged()) {
            return findAll(pred, pageable).getContent();
        }
        // Rows needed to reach the end of the requested page; page 2 of size 10 gives (2 + 1) * 10
        // = 30.
        int maxFetch = (pageable.getPageNumber() + 1) * pageable.getPageSize();
        List<T> res = new ArrayList<>(maxFetch);
        long to0 = to;
        // Walks the range from the top down in at most maxQryCnt slices, each slice ending where
        // the previous one began.
        for (int i = 1; i <= maxQryCnt; i++) {
            long range = to0 - from;
            // When the remaining range is narrower than maxQryCnt, or this is the last allowed
            // slice, the slice reaches down to from so nothing is left unqueried; from 0, to 5 and
            // maxQryCnt 10 give one slice, 0..5.
            long from0 = (range < maxQryCnt || i == maxQryCnt) ? from : to0 - QueryUtils.offset(range, i, maxQryCnt);

            // An intermediate slice excludes its lower bound because the next slice uses that
            // value as its inclusive upper bound; only the final slice includes from itself.
            BooleanExpression pathPred = (from0 == from) ?
                path.between(from0, to0) :
                path.loe(to0).and(path.gt(from0));

            // All slices share initiatorId and receive the pageable as an extra query argument.
            try (QueryCursor<List<?>> cur = executeQuery0(
                    prepareSelectQuery(pathPred.and(pred), idxHints),
                    initiatorId,
                    pageable
            )) {
                // Takes the first column of each row and caps the list at the number of rows still
                // missing.
                List<T> res0 = StreamSupport.stream(cur.spliterator(), false)
                    .map(row -> (T)F.first(row))
                    .limit(maxFetch - res.size())
                    .collect(Collectors.toList());
                // After the first slice that yields rows, later slices are asked for page 0,
                // keeping the page size.
                if (!F.isEmpty(res0))
                    pageable = pageable.withPage(0);
                res.addAll(res0);
            }
            catch (CacheException ce) {
                // A cancellation anywhere in the cause chain becomes LostQueryException; any other
                // cache failure is rethrown unchanged.
                if (X.cause(ce, QueryCancelledException.class) != null)
                    throw new LostQueryException();
                throw ce;
            }

            // Once enough rows are gathered, only the last pageSize of them are returned; maxFetch
            // 30 with size 10 gives indexes 20 to 29.
            if (res.size() >= maxFetch)
                return res.subList(maxFetch - pageable.getPageSize(), maxFetch);

            to0 = from0;
            if (from0 == from)
                break;
        }
        // Reached when the range runs out before maxFetch rows: every gathered row is returned,
        // possibly fewer than a page.
        return res;
    }

    /** {@inheritDoc} */
    @Override
    public List<T> findAllWithMultipleQueriesReverse(
        Predicate pred,
        NumberPath<Long> path,
        long from,
        long to,
        Pageable pageable,
        String... idxHints
    ) {
        // Each call gets a fresh random initiator id.
        return findAllWithMultipleQueriesReverse(pred, path, from, to, pageable, UUID.randomUUID(), idxHints);
    }

    /** {@inheritDoc} */
    @Override public long count(Predicate pred, String... idxHints) {
        // Uses the same index hint as the select; F.first reads the single count value.
        SQLSerializer ser = prepareSqlQuery("SELECT COUNT(*) FROM " +
            typeName(type) + planeIndexHint(idxHints), pred);
        return F.first(executeQuery(ser));
    }

    /** {@inheritDoc} */
    @Override public long count(Predicate pred) {
        SQLSerializer ser = prepareSqlQuery("SELECT COUNT(*) FROM " +
            typeName(type), pred);
        return F.first(executeQuery(ser));
    }

    /** {@inheritDoc} */
    @Override public boolean exists(Predicate pred) {
        // Fetches at most one row and tests whether anything came back.
        return !F.isEmpty(executeQuery(prepareSelectQuery(pred), PageRequest.of(0, 1)));
    }

    @Override
    public <S extends T, R> R findBy(
        Predicate predicate,
        Function<FluentQuery.FetchableFluentQuery<S>, R> qryFunction
    ) {
        throw new UnsupportedOperationException("Fluent Query API is not supported.");
    }

    /**
     * Prepare SQLSerializer for a generated select query by types from a given Predicate.
     *
     * @param pred predicate which returns the part of query
     * @return an instance of the SQLSerializer with appended dynamically query part
     */
    private SQLSerializer prepareSelectQuery(Predicate pred, String... idxHints) {
        return prepareSqlQuery("SELECT _VAL FROM " + typeName(type) + planeIndexHint(idxHints), pred);
    }

    /**
     * Lists every hint, comma-separated: idx_a and idx_b give " USE INDEX(idx_a,idx_b)"; no hints
     * give an empty string, so the table name is followed directly by WHERE.
     */
    private String planeIndexHint(String... idxHints) {
        String hintStatement;
        if (idxHints.length != 0) {
            String idxs = String.join(",", idxHints);
            hintStatement = String.format(" USE INDEX(%s)", idxs);
        }
        else
            hintStatement = "";
        return hintStatement;
    }

    private SQLSerializer prepareSqlQuery(String selectPart) {
        return prepareSqlQuery(selectPart, null);
    }

    private SQLSerializer prepareSqlQuery(String selectPart, Predicate pred) {
        SQLSerializer res = new SQLSerializer(CONFIGURATION).append(selectPart);

        // A null predicate leaves the statement without a WHERE clause.
        if (pred != null)
            return res.append(" WHERE ").handle(pred);
        else return res;
    }

    private QueryCursor<List<?>> executeQuery0(
        SQLSerializer ser,
        UUID initiatorId,
        Object... additionalParams
    ) {
        // Parameters are positional: the predicate's constants come first, in rendering order,
        // then the additional arguments.
        List<Object> params = ser.getConstants();
        params.addAll(Arrays.asList(additionalParams));

        SqlFieldsQuery qry = QueryUtils.prepareQuery(ser.toString(), params);
        // Every query run through here carries the caller's initiator id, so the slices of one
        // search share it.
        qry.setQueryInitiatorId(initiatorId.toString());
        return cache.query(qry);
    }

    private <R> List<R> executeQuery(SQLSerializer ser, Object... additionalParams) {
        // Each query gets a fresh random initiator id, and the cursor is materialized into a list.
        return QueryUtils.transformToList(executeQuery0(ser, UUID.randomUUID(), additionalParams));
    }
}
