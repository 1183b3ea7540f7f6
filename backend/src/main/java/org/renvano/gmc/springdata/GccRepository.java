package org.renvano.gmc.springdata;

import java.io.Serializable;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.ignite.cache.query.Query;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.springdata.repository.IgniteRepository;
import org.jetbrains.annotations.Nullable;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Extends {@link IgniteRepository} with atomic cache operations.
 */
@NoRepositoryBean
public interface GccRepository<T, ID extends Serializable> extends IgniteRepository<T, ID> {
    /**
     * Saves entity if there is not entity for a given key.
     *
     * @param key Key.
     * @param entity Entity.
     * @return If oldVal was present - entity for a given key but not the value was set to the cache,
     * otherwise {@code null}.
     */
    <S extends T> T saveIfAbsent(ID key, S entity);

    /**
     * Removes entity for a given key.
     *
     * @param id Id.
     * @return The removed entity.
     */
    T deleteAndGetById(ID id);

    /**
     * Saves entity for a given key independent of previous value.
     *
     * @param key Key.
     * @param entity Entity to save.
     * @return The old entity.
     */
    <S extends T> T saveAndGet(ID key, S entity);

    <S extends T> boolean saveOrReplace(ID key, @Nullable S oldVal, S newVal);

    /**
     * Save or update by key.
     *
     * @param key Key.
     * @param updateFunc Function to calculate new value.
     * @return Calculated value ('oldVal' as is if it calculated from 'oldVal').
     */
    T saveOrUpdate(ID key, Function<@Nullable T, T> updateFunc);

    /**
     * Update entity for given key.
     *
     * @param key Key.
     * @param updateFunc Custom update function.
     * @param notFoundMsg Error message for not found exception.
     * @return Updated value.
     * @throws org.renvano.gmc.db.EntityNotFoundException If cache entry for given key is not found.
     */
    T update(ID key, Function<T, T> updateFunc, String notFoundMsg);

    /**
     * Replaces existed entity for a given key by new entity if old entity matches to condition predicate.
     * It supports repetitive update attempts if concurrent cache entry updates are detected.
     *
     * @param key Key.
     * @param newVal New value for replacing.
     * @param condition Condition predicate.
     * @return The old entity.
     */
    <S extends T> T compareAndReplace(ID key, S newVal, Predicate<T> condition);

    void saveAsync(Map<? extends ID, ? extends T> map);

    <R> QueryCursor<R> query(Query<R> qry);
}
