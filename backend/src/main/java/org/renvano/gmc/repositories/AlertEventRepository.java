/*
 * Ignite-backed Spring Data repository for alert events held in AlertEventCache of the
 * USERS_IGNITE instance, with derived finders by cluster, alert and state, and QueryDSL predicate
 * support. Batch saves go through saveAll, which keys events by id before handing them to the save
 * overload that takes a map. Web query parameters reach predicates through customize, which hides
 * identifier and message fields and turns timestamp values into range filters via
 * BetweenTimestampBinding.
 */
package org.renvano.gmc.repositories;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.alert.AlertEvent;
import org.renvano.gmc.dto.alert.QAlertEvent;
import org.renvano.gmc.dto.alert.TriggerState;
import org.renvano.gmc.springdata.GccRepository;
import org.renvano.gmc.utils.CollectionUtils;
import org.springframework.data.domain.Pageable;
import org.springframework.data.querydsl.QuerydslPredicateExecutor;
import org.springframework.data.querydsl.binding.QuerydslBinderCustomizer;
import org.springframework.data.querydsl.binding.QuerydslBindings;

@RepositoryConfig(cacheName = "AlertEventCache", igniteInstance = "USERS_IGNITE")
public interface AlertEventRepository extends GccRepository<AlertEvent, UUID>,
    QuerydslPredicateExecutor<AlertEvent>, QuerydslBinderCustomizer<QAlertEvent> {
    @Override
    default <S extends AlertEvent> Iterable<S> saveAll(Iterable<S> events) {
        // Events are keyed by id into a TreeMap, and when two share an id the first one seen is
        // kept, so a batch with ids A, B, A saves two entries. An event with a null id makes the
        // collect fail, since TreeMap under natural ordering rejects null keys.
        Map<UUID, S> map = CollectionUtils.fromNullableCollection(events)
            .collect(Collectors.toMap(AlertEvent::getId, Function.identity(), (o1, o2) -> o1, TreeMap::new));

        return save(map);
    }

    /**
     * Finds alert events of the given cluster.
     *
     * @param clusterId cluster id
     * @param pageable query paging configuration
     * @return list of events
     */
    List<AlertEvent> findByClusterId(UUID clusterId, Pageable pageable);

    void deleteAllByAlertId(UUID alertId);

    /**
     * Returns an event only if it also belongs to the given cluster, so a valid id from another
     * cluster yields empty.
     */
    Optional<AlertEvent> findByIdAndClusterId(UUID id, UUID clusterId);

    /**
     * Finds last fired alert event object for given alert {@code id} and state.
     */
    Optional<AlertEvent> findFirstByAlertIdAndStateOrderByTimestampDesc(UUID alertId, TriggerState state);

    @Override
    default void customize(QuerydslBindings bindings, QAlertEvent root) {
        // These fields cannot be filtered through request parameters.
        bindings.excluding(root.id, root.clusterId, root.consistentId, root.message);
        // One timestamp value keeps events at or after it, two values give an inclusive range, and
        // any other count adds no filter; for example timestamp=100&timestamp=200 matches 100
        // through 200.
        bindings.bind(root.timestamp).all(new BetweenTimestampBinding());
    }
}
