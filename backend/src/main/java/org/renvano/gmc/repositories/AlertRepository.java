/*
 * Ignite-backed repository for alerts in AlertCache; both save paths key each alert by its own id,
 * single saves through save(id, alert) and batches through a TreeMap passed to the map-based save.
 */
package org.renvano.gmc.repositories;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.alert.Alert;
import org.renvano.gmc.springdata.GccRepository;
import org.renvano.gmc.utils.CollectionUtils;

@RepositoryConfig(cacheName = "AlertCache", igniteInstance = "USERS_IGNITE")
public interface AlertRepository extends GccRepository<Alert, UUID> {
    @Override
    default <S extends Alert> Iterable<S> saveAll(Iterable<S> alerts) {
        // Duplicate ids keep the first alert seen.
        Map<UUID, S> map = CollectionUtils.fromNullableCollection(alerts)
            .collect(Collectors.toMap(Alert::getId, Function.identity(), (o1, o2) -> o1, TreeMap::new));

        return save(map);
    }

    @Override
    default <S extends Alert> S save(S alert) {
        // The key is read from the alert itself, so its id must be set before saving.
        return save(alert.getId(), alert);
    }

    List<Alert> findByClusterId(UUID id);
}
