package org.renvano.gmc.db.migration.version;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javax.cache.Cache;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.binary.BinaryObjectBuilder;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;

/**
 * Base of migrations that change the schema of a table: the table is recreated from the current repository
 * configuration (its init script) and the data is copied over, optionally converted.
 */
@Slf4j
public abstract class CacheSchemaMigration extends AbstractMigration {
    /** Count of entries written at once. */
    private static final int BATCH_SIZE = 1_000;

    /** Suffix of the temporary cache holding the data while the table is recreated. */
    private static final String TMP_SUFFIX = "_migration_tmp";

    /** Factory creating caches from the repository configuration. */
    protected final GccCacheProxyFactory cacheProxyFactory;

    /**
     * @param ignite Ignite proxy.
     * @param cacheProxyFactory Cache proxy factory.
     */
    protected CacheSchemaMigration(GccProxy ignite, GccCacheProxyFactory cacheProxyFactory) {
        super(ignite);

        this.cacheProxyFactory = cacheProxyFactory;
    }

    /**
     * Recreates the table from the current configuration and keeps its data as is.
     *
     * @param ignite Ignite proxy.
     * @param tbl Table name.
     */
    protected void tableMigration(GccProxy ignite, String tbl) {
        tableMigration(ignite, tbl, Cache.Entry::getKey, Cache.Entry::getValue);
    }

    /**
     * Recreates the table from the current configuration and copies its data back converted.
     *
     * @param ignite Ignite proxy.
     * @param tbl Table name.
     * @param keyMapper Builds the new key from an old entry.
     * @param valMapper Builds the new value from an old entry.
     */
    protected <K> void tableMigration(
        GccProxy ignite,
        String tbl,
        Function<Cache.Entry<K, BinaryObject>, ?> keyMapper,
        Function<Cache.Entry<K, BinaryObject>, ?> valMapper
    ) {
        String cacheName = cacheName(tbl);

        GccCacheProxy<K, BinaryObject> src = ignite.cache(cacheName);

        if (src == null) {
            log.info("Skipped table migration, the cache does not exist: {}", cacheName);

            return;
        }

        String tmpName = cacheName + TMP_SUFFIX;

        GccCacheProxy<Object, Object> tmp = ignite.getOrCreateCache(tmpName, src.getCacheMode(),
            src.getDataRegionName(), src.getBackups()).withKeepBinary();

        copy(src.<K, BinaryObject>withKeepBinary(), tmp, (k, v) -> true, Cache.Entry::getKey, Cache.Entry::getValue);

        ignite.destroyCache(cacheName);

        GccCacheProxy<Object, Object> dst = cacheProxyFactory.getOrCreateCache(ignite, cacheName);

        int cnt = copy(tmp.<K, BinaryObject>withKeepBinary(), dst.withKeepBinary(), (k, v) -> true, keyMapper, valMapper);

        ignite.destroyCache(tmpName);

        log.info("Table migrated [table={}, entries={}]", tbl, cnt);
    }

    /**
     * Copies entries of one table to another table created from the current configuration.
     *
     * @param ignite Ignite proxy.
     * @param from Source table.
     * @param to Target table.
     * @param keyMapper Key mapper.
     * @param valMapper Value mapper.
     */
    protected void tableCopy(GccProxy ignite, String from, String to, UnaryOperator<Object> keyMapper,
        UnaryOperator<BinaryObject> valMapper) {
        tableCopy(ignite, from, to, (k, v) -> true, keyMapper, valMapper);
    }

    /**
     * Copies the matching entries of one table to another table created from the current configuration.
     *
     * @param ignite Ignite proxy.
     * @param from Source table.
     * @param to Target table.
     * @param filter Filter of the entries to copy.
     * @param keyMapper Key mapper.
     * @param valMapper Value mapper.
     */
    protected void tableCopy(GccProxy ignite, String from, String to, BiPredicate<Object, BinaryObject> filter,
        UnaryOperator<Object> keyMapper, UnaryOperator<BinaryObject> valMapper) {
        GccCacheProxy<Object, BinaryObject> src = ignite.cache(cacheName(from));

        if (src == null) {
            log.info("Skipped table copy, the cache does not exist: {}", cacheName(from));

            return;
        }

        GccCacheProxy<Object, Object> dst = cacheProxyFactory.getOrCreateCache(ignite, cacheName(to));

        int cnt = copy(src.withKeepBinary(), dst.withKeepBinary(), filter,
            e -> keyMapper.apply(e.getKey()), e -> valMapper.apply(e.getValue()));

        log.info("Table copied [from={}, to={}, entries={}]", from, to, cnt);
    }

    /**
     * Drops the table with its data and creates it again from the current configuration.
     *
     * @param ignite Ignite proxy.
     * @param cacheProxyFactory Cache proxy factory.
     * @param tbl Table name.
     */
    protected void resetTable(GccProxy ignite, GccCacheProxyFactory cacheProxyFactory, String tbl) {
        String cacheName = cacheName(tbl);

        if (ignite.cacheNames().contains(cacheName))
            ignite.destroyCache(cacheName);

        cacheProxyFactory.getOrCreateCache(ignite, cacheName);
    }

    /**
     * @param type Type of the new binary object.
     * @param fields Fields to copy.
     * @return Function building a binary object of the given type with the given fields of its argument.
     */
    protected UnaryOperator<BinaryObject> copyToNewType(Class<?> type, String... fields) {
        return src -> {
            BinaryObjectBuilder builder = ignite.binary().builder(type.getName());

            for (String field : fields)
                builder.setField(field, src.field(field));

            return builder.build();
        };
    }

    /**
     * @param val Value.
     * @return Value or {@code false} if it is {@code null}.
     */
    protected static boolean falseIfNull(Boolean val) {
        return val != null && val;
    }

    /**
     * @param val Value.
     * @return Value or zero if it is {@code null}.
     */
    protected static long zeroIfNull(Long val) {
        return val == null ? 0L : val;
    }

    /**
     * @param val Value.
     * @return Value or zero if it is {@code null}.
     */
    protected static int zeroIfNull(Integer val) {
        return val == null ? 0 : val;
    }

    /**
     * Copies entries in batches.
     *
     * @return Count of copied entries.
     */
    private static <K> int copy(
        GccCacheProxy<K, BinaryObject> src,
        GccCacheProxy<Object, Object> dst,
        BiPredicate<? super K, BinaryObject> filter,
        Function<Cache.Entry<K, BinaryObject>, ?> keyMapper,
        Function<Cache.Entry<K, BinaryObject>, ?> valMapper
    ) {
        Map<Object, Object> buf = new HashMap<>();
        int cnt = 0;

        try (QueryCursor<Cache.Entry<K, BinaryObject>> cur = src.query(new ScanQuery<>())) {
            for (Cache.Entry<K, BinaryObject> entry : cur) {
                if (!filter.test(entry.getKey(), entry.getValue()))
                    continue;

                buf.put(keyMapper.apply(entry), valMapper.apply(entry));
                cnt++;

                if (buf.size() >= BATCH_SIZE) {
                    dst.putAll(buf);
                    buf.clear();
                }
            }
        }

        if (!buf.isEmpty())
            dst.putAll(buf);

        return cnt;
    }
}
