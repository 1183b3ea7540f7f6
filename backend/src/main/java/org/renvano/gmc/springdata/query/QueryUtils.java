package org.renvano.gmc.springdata.query;

import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Predicate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.springdata.repository.query.IgniteQueryGenerator;
import org.renvano.gmc.utils.CollectionUtils;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.querydsl.binding.QuerydslPredicateBuilder;

public class QueryUtils {

    /**
     * Maps QueryDsl order specifiers to Spring orders
     *
     * @param orders array of QueryDsl order specifiers
     * @return List of Spring orders
     */
    public static List<Sort.Order> mapQryDslOrderSpecifiersToOrders(OrderSpecifier<?>... orders) {
        return Arrays.stream(orders)
            .map(QueryUtils::mapQryDslOrderSpecifierToOrder)
            .collect(Collectors.toList());
    }

    /**
     * Maps QueryDsl order specifier to Spring order
     *
     * @param order QueryDsl order specifier
     * @return Spring order
     */
    public static Sort.Order mapQryDslOrderSpecifierToOrder(OrderSpecifier<?> order) {
        Sort.Direction direction = Sort.Direction.valueOf(order.getOrder().name());
        Sort.NullHandling handling;
        switch (order.getNullHandling()) {
            case NullsFirst:
                handling = Sort.NullHandling.NULLS_FIRST;
                break;
            case NullsLast:
                handling = Sort.NullHandling.NULLS_LAST;
                break;
            case Default:
            default:
                handling = Sort.NullHandling.NATIVE;
                break;
        }
        return new Sort.Order(direction, order.getTarget().toString(), handling);
    }

    /**
     * Transforms query result to list,
     * by mapping {@link List} to the first value ({@link F#first(List)}).
     *
     * @param cur Cursor with query result
     * @return List of folded result of query
     */
    public static <T> List<T> transformToList(QueryCursor<List<?>> cur) {
        return CollectionUtils.mapToList(cur, row -> (T)F.first(row));
    }

    /**
     * Prepares {@link SqlFieldsQuery}.
     * In case if passed {@param params} contains {@link Sort} or {@link Pageable},
     * {@param qry} will be extended with the sorting and pagination.
     *
     * @param qry SELECT query for repository
     * @param params List of parameters for the query
     * @return Query object, optionally modified by sorting or pagination
     */
    public static SqlFieldsQuery prepareQuery(String qry, List<Object> params) {
        Object[] parameters = params.toArray();
        if (parameters.length > 0) {
            Object lastParam = parameters[parameters.length - 1];
            if (lastParam instanceof Sort) {
                qry = IgniteQueryGenerator.addSorting(new StringBuilder(qry), (Sort)lastParam).toString();
                parameters = Arrays.copyOfRange(parameters, 0, parameters.length - 1);
            }
            else if (lastParam instanceof Pageable) {
                Pageable pageable = (Pageable) lastParam;
                if (pageable.isPaged())
                    qry = IgniteQueryGenerator.addPaging(new StringBuilder(qry), pageable).toString();
                parameters = Arrays.copyOfRange(parameters, 0, parameters.length - 1);
            }
        }
        return new SqlFieldsQuery(qry).setArgs(parameters);
    }

    /**
     * Forms {@link TimeRange} based on &since=100 or &since=100&until=200 parameters.
     * Please, attention, that generated range always will be inclusive.
     * In case when initial parameters are empty, will be returned range from
     * (now - ttl) to now.
     *
     * @param ranges Array with two or one range border
     * @param now The moment to which range is limited if only one border is set
     * @param ttl In case when range is not set, will be calculated as (now - ttl)
     * @return Inclusive range
     */
    public static TimeRange timeRange(List<Long> ranges, long now, long ttl) {
        if (ranges == null || ranges.isEmpty())
            return new TimeRange(now - ttl, now);
        else if (ranges.size() > 2)
            throw new IllegalArgumentException("Range can not contain more than two elements.");
        else if (ranges.size() == 1)
            return new TimeRange(ranges.get(0), now);
        else
            return new TimeRange(
                Math.min(ranges.get(0), ranges.get(1)),
                Math.max(ranges.get(0), ranges.get(1))
            );
    }

    /**
     * Offset calculation in case of needed to divide a long range by integer
     * @param range Long range value
     * @param i i-th element in iterations
     * @param maxQryCnt Maximum count of queries in iteration
     * @return Resulting offset
     */
    public static long offset(long range, int i, long maxQryCnt) {
        return (new BigDecimal(range))
            .multiply(new BigDecimal(i))
            .divide(new BigDecimal(maxQryCnt), 0, RoundingMode.DOWN)
            .longValue();
    }

    /**
     * Adds sort to {@link Pageable} that does not contain sort.
     * Typically {@link PageRequest}, however, {@link Pageable} allows more flexible behavior.
     *
     * @param page Pageble to add the sort if missing.
     * @param sort Sort to add to the pageable.
     * @return the same page if it containes sort or appended with sort if it missing
     * @throws InvalidParameterException in case of {@code page} is not a {@link PageRequest} and
     *         does not contain sort.
     */
    public static Pageable pageableWithSort(Pageable page, Sort sort) {
        if (page instanceof PageRequest) {
            PageRequest pr = (PageRequest) page;
            return pr.getSort().isSorted() ? page : pr.withSort(sort);
        }

        // Here, use cases with other Pageable implementation can be
        // added as needed.

        throw new InvalidParameterException(
            String.format("Adding of sort is not supported for pageable object of %s class",
                page.getClass().getCanonicalName())
        );
    }

    /**
     * @param predicate Null predicate or user predicate.
     * @return {@code True} if empty predicate.
     */
    public static boolean isEmpty(Predicate predicate) {
        return predicate == null || QuerydslPredicateBuilder.isEmpty(predicate);
    }

}
