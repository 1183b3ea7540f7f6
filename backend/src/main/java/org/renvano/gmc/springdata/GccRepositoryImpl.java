/*
 * Adds atomic operations to the Ignite-backed repository; the simple ones are single calls on the
 * shared cache proxy. saveOrUpdate, update and compareAndReplace read the current value, compute
 * or test it, and then commit through saveOrReplace. That commit inserts only if the key is still
 * absent, or replaces only if the key still holds the value read. A failed commit means a
 * concurrent change, so the loop rereads, and after MAX_UPDATE_ATTEMPT failures it falls back to
 * an unconditional put.
 */
package org.renvano.gmc.springdata;

import java.io.Serializable;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.cache.query.Query;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.springdata.proxy.IgniteProxy;
import org.apache.ignite.springdata.repository.support.ConditionFalse;
import org.apache.ignite.springdata.repository.support.IgniteRepositoryImpl;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.annotation.Conditional;

/**
 * Extends {@link IgniteRepositoryImpl} adding atomic cache operations.
 */
@Slf4j
@Conditional(ConditionFalse.class)
public class GccRepositoryImpl<T, ID extends Serializable> extends IgniteRepositoryImpl<T, ID>
    implements GccRepository<T, ID> {
    /** Maximum attempts count to update or replace entity on cache. */
    private static final int MAX_UPDATE_ATTEMPT = 100;

    /** Ignite cache. */
    private final GccCacheProxy<ID, T> cache;

    /**
     * @param ignite Ignite proxy.
     * @param cache Cache proxy.
     */
    public GccRepositoryImpl(IgniteProxy ignite, GccCacheProxy<ID, T> cache) {
        super(ignite, cache);

        // The same proxy goes to the superclass and is kept here with its own type, so its extra
        // atomic methods can be called.
        this.cache = cache;
    }

    /** {@inheritDoc} */
    @Override public <S extends T> T saveIfAbsent(ID key, S entity) {
        return cache.getAndPutIfAbsent(key, entity);
    }

    /** {@inheritDoc} */
    @Override public T deleteAndGetById(ID id) {
        return cache.getAndRemove(id);
    }

    /** {@inheritDoc} */
    @Override public <S extends T> T saveAndGet(ID key, S entity) {
        return cache.getAndPut(key, entity);
    }

    /** {@inheritDoc} */
    @Override public <S extends T> boolean saveOrReplace(ID key, @Nullable S oldVal, S newVal) {
        // A null expected value means no entry should exist. getAndPutIfAbsent returns null only
        // when it inserted, so an insert yields true and an existing value yields false.
        if (oldVal == null)
            return saveIfAbsent(key, newVal) == null;

        return cache.replace(key, oldVal, newVal);
    }

    /** {@inheritDoc} */
    @Override public T saveOrUpdate(ID key, Function<@Nullable T, T> updateFunc) {
        int attempt = 0;
        T updatedVal;
        T oldVal;

        do {
            attempt++;

            oldVal = cache.get(key);

            updatedVal = updateFunc.apply(oldVal);

            // This is an identity check, not equals: returning the same instance skips the write,
            // while an equal but new object still goes through saveOrReplace.
            if (oldVal == updatedVal) // Returned old value as is.
                return updatedVal;

            // The check runs after computing. Attempts 1 to 100 commit conditionally, and on the
            // 101st pass the computed value is put unconditionally, overwriting any concurrent
            // write.
            if (attempt > MAX_UPDATE_ATTEMPT) {
                log.warn("Maximum update attempts has been reached, 'put' will be used instead "
                    + "[cacheName={}, key={}]", cache.getName(), key);

                cache.put(key, updatedVal);

                return updatedVal;
            }
        } while (!saveOrReplace(key, oldVal, updatedVal));

        return updatedVal;
    }

    /** {@inheritDoc} */
    @Override public T update(ID key, Function<T, T> updateFunc, String notFoundMsg) {
        return saveOrUpdate(key, oldVal -> {
            // The exception is thrown inside the function, so it leaves saveOrUpdate before any
            // write.
            if (oldVal == null)
                throw new EntityNotFoundException(notFoundMsg);

            return updateFunc.apply(oldVal);
        });
    }

    /** {@inheritDoc} */
    @Override public <S extends T> T compareAndReplace(ID key, S newVal, Predicate<T> condition) {
        int attempt = 0;
        T oldVal;

        do {
            attempt++;

            oldVal = cache.get(key);

            // The condition sees null when no entry exists. The observed old value is returned
            // whether the replace was skipped or done, so the result alone does not tell them
            // apart.
            if (!condition.test(oldVal))
                return oldVal;

            if (attempt > MAX_UPDATE_ATTEMPT) {
                log.warn("Maximum replace attempts has been reached, 'put' will be used instead "
                    + "[cacheName={}, key={}]", cache.getName(), key);

                cache.put(key, newVal);

                return oldVal;
            }
        } while (!saveOrReplace(key, oldVal, newVal));

        return oldVal;
    }

    /** {@inheritDoc} */
    @Override public void saveAsync(Map<? extends ID, ? extends T> map) {
        // The future from putAllAsync is dropped, so callers cannot wait for completion or see
        // failures.
        cache.putAllAsync(map);
    }

    /** {@inheritDoc} */
    @Override public <R> QueryCursor<R> query(Query<R> qry) {
        return cache.query(qry);
    }
}
