package org.renvano.gmc.repositories;

import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.NumberPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.querydsl.binding.MultiValueBinding;

/**
 * QueryDsl binding for querying by range with timestamp field
 *
 * Supports pair of arguments which result in 'between' operation
 * or single argument which results in 'greater or equal' operation.
 *
 * Usage: `property.all(new BetweenTimestampBinding())`
 */
public class BetweenTimestampBinding implements MultiValueBinding<NumberPath<Long>, Long> {
    @Override
    public Optional<Predicate> bind(NumberPath<Long> path, Collection<? extends Long> val) {
        List<Long> timestamps = new ArrayList<>(val);

        int cnt = timestamps.size();

        if(cnt == 1) {
            return Optional.of(path.goe(timestamps.get(0)));
        } else if(cnt == 2) {
            long from = timestamps.get(0);
            long to = timestamps.get(1);

            return Optional.of(path.between(from, to));
        }

        return Optional.empty();
    }
}
