/*
 * Helpers that connect QueryDSL and Spring Data types to Ignite cache queries. QueryDSL order
 * specifiers become Spring Sort orders, and cache query results are unwrapped to their values. SQL
 * text plus its arguments becomes an Ignite SqlQuery, and a trailing Sort or Pageable argument is
 * turned into SQL ordering or paging.
 */
package org.renvano.gmc.springdata;

import com.querydsl.core.types.OrderSpecifier;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.ignite.cache.query.Query;
import org.apache.ignite.cache.query.SqlQuery;
import org.apache.ignite.internal.processors.cache.CacheEntryImpl;
import org.apache.ignite.springdata22.repository.query.IgniteQueryGenerator;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public class Utils {

    public static List<Sort.Order> mapQryDslOrderSpecifiersToOrders(OrderSpecifier<?>... orders) {
        return Arrays.stream(orders)
                .map(Utils::mapQryDslOrderSpecifierToOrder)
                .collect(Collectors.toList());
    }

    public static Sort.Order mapQryDslOrderSpecifierToOrder(OrderSpecifier<?> order) {
        // Relies on the QueryDSL ASC/DESC constant names matching the Sort.Direction names;
        // valueOf throws on any name that does not match.
        Sort.Direction direction = Sort.Direction.valueOf(order.getOrder().name());
        Sort.NullHandling handling;
        switch (order.getNullHandling()) {
            case NullsFirst:
                handling = Sort.NullHandling.NULLS_FIRST;
                break;
            case NullsLast:
                handling = Sort.NullHandling.NULLS_LAST;
                break;
            default:
                handling = Sort.NullHandling.NATIVE;
                break;
        }


        // The target expression's toString serves as the sorted property name.
        return new Sort.Order(direction, order.getTarget().toString(), handling);
    }

    /**
     * Keeps only each entry's value, in iteration order.
     */
    public static <T> List<T> transformToList(Iterable<CacheEntryImpl> iter) {
        return StreamSupport.stream(iter.spliterator(), false)
                .map(CacheEntryImpl::getValue)
                .collect(Collectors.toList());
    }

    public static Query prepareQuery(Class<?> type, String qry, List<Object> params) {
        Object[] parameters = params.toArray();
        // Only the last argument is inspected. A Sort or Pageable there is appended to the SQL and
        // dropped from the bound arguments, so the placeholders still line up; for example,
        // arguments [5, sort] leave [5].
        if (parameters.length>0) {
            Object lastParam = parameters[parameters.length - 1];
            if (lastParam instanceof Sort) {
                qry = IgniteQueryGenerator.addSorting(new StringBuilder(qry), (Sort) lastParam).toString();
                parameters = Arrays.copyOfRange(parameters, 0, parameters.length - 1);
            } else if (lastParam instanceof Pageable) {
                qry = IgniteQueryGenerator.addPaging(new StringBuilder(qry), (Pageable) lastParam).toString();
                parameters = Arrays.copyOfRange(parameters, 0, parameters.length - 1);
            }
        }
        SqlQuery sqlQry = new SqlQuery(type, qry);
        sqlQry.setArgs(parameters);
        return sqlQry;
    }
}
