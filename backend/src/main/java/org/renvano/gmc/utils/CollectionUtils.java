/*
 * Null-tolerant helpers that map or filter any Iterable through a sequential stream into a list,
 * set or stream.
 */
package org.renvano.gmc.utils;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class CollectionUtils {

    public static <T, R> List<R> mapToList(Iterable<T> iterable, Function<T, R> mapper) {
        // A null input yields null, not an empty list.
        if(iterable == null)
            return null;

        return StreamSupport
                .stream(iterable.spliterator(), false)
                .map(mapper)
                .collect(Collectors.toList());
    }

    public static <T, R> List<R> mapToList(
        Iterable<T> iterable,
        Predicate<? super T> predicate,
        Function<T, R> mapper
    ) {
        if(iterable == null)
            return null;

        return StreamSupport
            .stream(iterable.spliterator(), false)
            .filter(predicate)
            .map(mapper)
            .collect(Collectors.toList());
    }

    public static <T> Stream<T> fromNullableCollection(Iterable<T> iterable) {
        // Unlike the mapping helpers, null becomes an empty stream here.
        return iterable == null ? Stream.empty() : StreamSupport.stream(iterable.spliterator(), false);
    }

    public static <T, R> Set<R> mapToSet(Iterable<T> iterable, Function<T, R> mapper) {
        // Passes an always-true predicate, so every element is mapped.
        return mapToSet(iterable, s -> true, mapper);
    }

    public static <T, R> Set<R> mapToSet(
        Iterable<T> iterable,
        Predicate<? super T> predicate,
        Function<T, R> mapper
    ) {
        if (iterable == null)
            return null;

        // Elements that map to equal values collapse into one, and the set's iteration order is
        // unspecified.
        return StreamSupport.stream(iterable.spliterator(), false)
            .filter(predicate)
            .map(mapper)
            .collect(Collectors.toSet());
    }

    public static <T extends Comparable<T>> Set<T> toTreeSet(Set<T> set) {
        // An existing TreeSet is returned as is, keeping its own comparator; any other set is
        // copied into natural order, and null throws.
        return set instanceof TreeSet ? set : new TreeSet<>(set);
    }
}
