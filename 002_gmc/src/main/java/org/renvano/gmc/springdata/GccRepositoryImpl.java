package org.renvano.gmc.springdata;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import javax.cache.Cache;
import javax.cache.expiry.ExpiryPolicy;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CachePeekMode;
import org.apache.ignite.internal.IgniteEx;
import org.apache.ignite.springdata.proxy.IgniteCacheProxy;
import org.apache.ignite.springdata.proxy.IgniteCacheProxyImpl;
import org.apache.ignite.springdata.proxy.IgniteProxy;
import org.apache.ignite.springdata.proxy.IgniteProxyImpl;
import org.apache.ignite.springdata22.repository.config.RepositoryConfig;
import org.apache.ignite.springdata22.repository.support.ConditionFalse;
import org.renvano.gmc.db.EntityNotFoundException;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.util.Assert;

/**
 * Implementation of {@code IgniteRepository} interface. Must not be preferred as {@code @RepositoryConfig} entry.
 *
 * @param <T> Cache value type.
 * @param <ID> Cache key type.
 *
 * @see IgniteRepository,SqlQuery,TextQuery
 */
@Conditional(ConditionFalse.class)
public class GccRepositoryImpl<T, ID extends Serializable> implements GccRepository<T, ID> {
    /** Error message for operations that require an Ignite node instance. */
    private static final String UNSUPPORTED_ERR_MSG = "Current operation is supported only if Ignite node instance " +
            "is used to access the Ignite cluster. See "
            + RepositoryConfig.class.getName() + "#igniteInstance.";

    /**
     * Default logger.
     */
    private static final Logger log = LoggerFactory.getLogger(GccRepositoryImpl.class);

    /** Max quantity of retry attempts when value is updated with conflict resolution. */
    private static final int MAX_UPDATE_ATTEMPT = 100;

    /** Ignite cache. */
    private final IgniteCacheProxy<ID, T> cache;
    private final IgniteProxy ignite;

    /**
     * Constructor.
     *
     * @param ignite Ignite instance.
     * @param cache Ignite cache.
     */
    public GccRepositoryImpl(IgniteEx ignite, IgniteCacheProxy<ID, T> cache) {
        this.ignite = new IgniteProxyImpl(ignite);
        this.cache = cache;
    }

    @Override
    public IgniteCache<ID, T> cache() {
        if (cache instanceof IgniteCacheProxyImpl)
            return ((IgniteCacheProxyImpl<ID,T>)cache).delegate();

        throw new UnsupportedOperationException(UNSUPPORTED_ERR_MSG);
    }

    @Override public Ignite ignite() {
        if (ignite instanceof IgniteProxyImpl)
            return ((IgniteProxyImpl)ignite).delegate();

        throw new UnsupportedOperationException(UNSUPPORTED_ERR_MSG);
    }

    /**
     * Saves the given entity associated with the given key. The possibly existing {@code entity} associated with the
     * given {@code key} would be replaced.
     *
     * @param entity Entity.
     * @param key Key associated with the given entity.
     */
    @Override public <S extends T> S save(ID key, S entity) {
        cache.put(key, entity);

        return entity;
    }

    public <S extends T> Iterable<S> save(Map<ID, S> entities) {
        cache.putAll(entities);

        return entities.values();
    }

    public <S extends T> S save(ID key, S entity, @Nullable ExpiryPolicy expiryPlc) {
        if (expiryPlc != null)
            cache.withExpiryPolicy(expiryPlc).put(key, entity);
        else
            cache.put(key, entity);

        return entity;
    }

    public <S extends T> Iterable<S> save(Map<ID, S> entities, @Nullable ExpiryPolicy expiryPlc) {
        if (expiryPlc != null)
            cache.withExpiryPolicy(expiryPlc).putAll(entities);
        else
            cache.putAll(entities);

        return entities.values();
    }

    @Override
    public <S extends T> S save(S entity) {
        throw new UnsupportedOperationException("Use IgniteRepository.save(key,value) method instead.");
    }

    @Override
    public <S extends T> Iterable<S> saveAll(Iterable<S> entities) {
        throw new UnsupportedOperationException("Use IgniteRepository.save(Map<keys,value>) method instead.");
    }

    /**
     * Retrieves the value for the given key from cache.
     *
     * @param id Key.
     * @return An {@code Optional} of the value with the given id or {@code Optional.empty()} if none found.
     */
    @Override public Optional<T> findById(ID id) {
        return Optional.ofNullable(cache.get(id));
    }

    /**
     * Checks whether the cache contains an {@code id} or not.
     *
     * @param id Id.
     * @return {@code True} if cache contains an {@code id}, otherwise {@code False}.
     */
    @Override public boolean existsById(ID id) {
        return cache.containsKey(id);
    }

    /**
     * Retrieves all values from cache.
     *
     * @return An iterable values.
     */
    @Override public Iterable<T> findAll() {
        return () -> {
            Iterator<Cache.Entry<ID, T>> iter = cache.iterator();

            return new Iterator<T>() {
            @Override public boolean hasNext() {
                return iter.hasNext();
            }

            @Override public T next() {
                return iter.next().getValue();
            }

            @Override public void remove() {
                iter.remove();
            }
            };
        };
    }

    /**
     * Retrieves all values for propagated keys from cache.
     *
     * @param ids Ids.
     * @return An iterable values.
     */
    @Override public Iterable<T> findAllById(Iterable<ID> ids) {
        if (ids instanceof Set)
            return cache.getAll((Set) ids).values();

        if (ids instanceof Collection)
            return cache.getAll(new HashSet<>((Collection)ids)).values();

        TreeSet<ID> keys = new TreeSet<>();

        for (ID id : ids)
            keys.add(id);

        return cache.getAll(keys).values();
    }

    /**
     * Returns the number of entities available by querying the repository.
     *
     * @return The cache size.
     */
    @Override public long count() {
        return cache.size(CachePeekMode.PRIMARY);
    }

    /**
     * Deletes a key-value pair by the given key from the cache.
     *
     * @param id Key.
     */
    @Override public void deleteById(ID id) {
        cache.remove(id);
    }

    @Override
    public void delete(T entity) {
        throw new UnsupportedOperationException("Use IgniteRepository.deleteById(key) method instead.");
    }

    @Override public void deleteAll(Iterable<? extends T> entities) {
        throw new UnsupportedOperationException("Use IgniteRepository.deleteAllById(keys) method instead.");
    }

    /**
     * Deletes a list of cache entries by the given keys.
     *
     * @param ids List of keys.
     */
    @Override public void deleteAllById(Iterable<? extends ID> ids) {
        if (ids instanceof Set) {
            cache.removeAll((Set)ids);
            return;
        }

        if (ids instanceof Collection) {
            cache.removeAll(new HashSet<>((Collection)ids));
            return;
        }

        TreeSet<ID> keys = new TreeSet<>();

        for (ID id : ids)
            keys.add(id);

        cache.removeAll(keys);
    }

    /**
     * Removes all entries.
     */
    @Override public void deleteAll() {
        cache.clear();
    }

    @Override public <S extends T> boolean saveIfAbsent(ID key, S entity) {
        return cache().putIfAbsent(key, entity);
    }

    @Override public T deleteAndGetById(ID id) {
        return cache().getAndRemove(id);
    }

    @Override public <S extends T> T saveAndGet(ID key, S entity) {
        return cache().getAndPut(key, entity);
    }

    /**
     * Atomically overwrites oldVal with newVal. If oldVal is {@code null}, newVal is saved only if the key is absent.
     *
     * @param key Key.
     * @param oldVal Old value.
     * @param newVal New value.
     * @param <S> Value type.
     * @return True if value replace was successful.
     */
    @Override public <S extends T> boolean saveOrReplace(ID key, @Nullable S oldVal, S newVal) {
        if (oldVal == null)
            return saveIfAbsent(key, newVal);
        else
            return cache().replace(key, oldVal, newVal);
    }

    /**
     * Atomically updates value with conflict resolution.
     *
     * @param key Key.
     * @param updateFunc Closure which applies update.
     * @return Updated value.
     */
    @Override public T saveOrUpdate(ID key, Function<@Nullable T, T> updateFunc) {
        int attempt = 0;

        do {
            attempt++;

            T oldVal = cache().get(key);

            T updatedVal = updateFunc.apply(oldVal);

            if (attempt > MAX_UPDATE_ATTEMPT) {
                log.warn("Maximum update attempts has been reached, 'put' will be used instead [cacheName={}, key={}]",
                        cache().getName(), key);

                cache().put(key, updatedVal);

                return updatedVal;
            }

            Assert.isTrue(oldVal != updatedVal, "Update function must create a new value!");

            boolean replaced = saveOrReplace(key, oldVal, updatedVal);

            if (replaced)
                return updatedVal;
        } while(true);
    }

    /**
     * Updates value with conflict resolution if exists and throws error if doesn't, examples:
     * <pre>
     *    {@code repo.update(-1, x -> null, "Id not found");} ==> throws EntityNotFoundException("Id not found");
     *    {@code repo.update(-1, x -> { x.cpuCount = 1; return x; }, "");} ==> updated x.
     * </pre>
     * @param key Key.
     * @param updateFunc Closure which applies update.
     * @param notFoundMsg Message if entity not found.
     * @return Updated value.
     */
    @Override public T update(ID key, Function<T, T> updateFunc, String notFoundMsg) {
        return saveOrUpdate(key, oldVal -> {
            if (oldVal == null)
                throw new EntityNotFoundException(notFoundMsg);

            return updateFunc.apply(oldVal);
        });
    }
}
