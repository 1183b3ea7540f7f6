/*
 * Extends Spring Data's Querydsl predicate execution with paged iteration over matches, counting
 * with index hints, and reverse-ordered lookups over a numeric range from..to built from several
 * queries, one overload also taking an initiator id.
 */
package org.renvano.gmc.springdata.query;

import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.NumberPath;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.springframework.data.domain.Pageable;
import org.springframework.data.querydsl.QuerydslPredicateExecutor;

public interface GccQueryPredicateExecutor<T> extends QuerydslPredicateExecutor<T> {

    void doWithAllPaged(Predicate pred, Consumer<T> action, int pageSize);

    long count(Predicate pred, String... idxHints);

    List<T> findAllWithMultipleQueriesReverse(
            Predicate pred,
            NumberPath<Long> path,
            long from,
            long to,
            Pageable pageable,
            String... idxHints
    );

    List<T> findAllWithMultipleQueriesReverse(
        Predicate pred,
        NumberPath<Long> path,
        long from,
        long to,
        Pageable pageable,
        UUID initiatorId,
        String... idxHints
    );

}
