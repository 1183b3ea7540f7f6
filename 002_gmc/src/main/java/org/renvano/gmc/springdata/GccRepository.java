package org.renvano.gmc.springdata;

import java.io.Serializable;
import java.util.Map;
import java.util.function.Function;

import javax.cache.expiry.ExpiryPolicy;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.jetbrains.annotations.Nullable;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Specification of repository for Ignite cache and value access.
 * @param <T> Class of cache value.
 * @param <ID> Class of cache key.
 */
@NoRepositoryBean
public interface GccRepository<T, ID extends Serializable> extends CrudRepository<T, ID> {
    /**
     * Returns ignite instance.
     *
     * @return Ignite instance.
     */
    public Ignite ignite();

    /**
     * Returns cache instance associated with this repository.
     *
     * @return Cache instance.
     */
    public IgniteCache<ID, T> cache();

    /**
     * Saves an entity into cache.
     *
     * @param id Identifier.
     * @param entity Entity to save.
     * @param <S> Class of entity.
     * @return Saved entity.
     * @see org.apache.ignite.IgniteCache#put(Object, Object)
     */
    public <S extends T> S save(ID id, S entity);

    /**
     * Saves the all entities into cache.
     *
     * @param entities Entities.
     * @param <S> Class of entities
     * @see org.apache.ignite.IgniteCache#putAll(Map)
     */
    public <S extends T> Iterable<S> save(Map<ID, S> entities);

    /**
     * Saves an entity into cache using given expiry policy.
     *
     * @param id Identifier.
     * @param entity Entity to save.
     * @param expiryPlc Expiry policy.
     * @param <S> Class of entity.
     * @return Saved entity.
     * @see org.apache.ignite.IgniteCache#put(Object, Object)
     */
    public <S extends T> S save(ID id, S entity, @Nullable ExpiryPolicy expiryPlc);

    /**
     * Saves entities into cache using given expiry policy.
     *
     * @param entities Entities to save.
     * @param expiryPlc Expiry policy.
     * @param <S> Class of entities.
     * @return Saved entities.
     * @see org.apache.ignite.IgniteCache#putAll(Map)
     */
    public <S extends T> Iterable<S> save(Map<ID, S> entities, @Nullable ExpiryPolicy expiryPlc);

    /**
     * Saves an entity into cache if absent.
     *
     * @param id Identifier.
     * @param entity Entity to save.
     * @return {@code True} if entity has been saved.
     * @see org.apache.ignite.IgniteCache#putIfAbsent(Object, Object)
     */
    public <S extends T> boolean saveIfAbsent(ID id, S entity);

    /**
     * Deletes an entity from cache.
     *
     * @param id Identifier.
     * @return Removed value.
     * @see org.apache.ignite.IgniteCache#getAndRemove(Object)
     */
    public T deleteAndGetById(ID id);

    /**
     * Saves an entity and returns its new version.
     *
     * @param id Identifier.
     * @param entity Entity to save.
     * @param <S> Class of entity.
     * @return New version of saved entity.
     */
    public <S extends T> T saveAndGet(ID id, S entity);

    /**
     * Saves an entity or replaces it if the cache contains the expected version.
     *
     * @param id Identifier.
     * @param expMeta Expected entity.
     * @param newMeta New entity.
     * @return {@code True} if entity has been updated.
     * @see org.apache.ignite.IgniteCache#replace(Object, Object, Object)
     */
    public <S extends T> boolean saveOrReplace(ID id, @Nullable S expMeta, S newMeta);

    /**
     * Saves an entity into cache or update it.
     *
     * @param id Identifier.
     * @param updater Entity updater.
     * @return New version of updated entity.
     */
    public T saveOrUpdate(ID id, Function<@Nullable T, T> updater);

    /**
     * Updates an cache entry.
     *
     * @param id Cache key.
     * @param upd Cache value updater.
     * @param errMsg Error message.
     * @return New version of updated value.
     */
    public T update(ID id, Function<T, T> upd, String errMsg);
}
