package org.renvano.gmc.db.migration;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.ignite.springdata.proxy.IgniteCacheProxy;
import org.slf4j.Logger;

/**
 * The buffered writer to Ignite cache with small TXs.
 */
public class BufferedCacheWriter<K,V> implements AutoCloseable {
    /** Count of entries to write in one TX. */
    private static final int BUF_SIZE = 5_000;

    /** Buffer for migrating elements. */
    private final Map<K, V> buf;

    /** Counter of total number of migrated entries. */
    private int totalCnt;

    /** Target cache that migration to be performed. */
    private final IgniteCacheProxy<K, V> targetCache;

    /** Logger migration facade. */
    private final Logger log;

    /**
     * Constructor
     *
     * @param log Logger facade.
     * @param targetCache Target cache, where all data should be migrated to.
     * @param comp Comparator to be used for keys.
     */
    public BufferedCacheWriter(Logger log, IgniteCacheProxy<K, V> targetCache, Comparator<K> comp) {
        this.log = log;
        this.targetCache = targetCache;

        buf = new TreeMap<>(comp);
    }

    /**
     * Constructor without logger object.
     *
     * @param targetCache Target cache, where all data should be migrated to.
     * @param comp Comparator to be used for keys.
     */
    public BufferedCacheWriter(IgniteCacheProxy<K, V> targetCache, Comparator<K> comp) {
        this(null, targetCache, comp);
    }

    /**
     * Migrate single cache entry.
     *
     * @param entry Entry for migration.
     */
    public void put(Map.Entry<K, V> entry) {
        put(entry.getKey(), entry.getValue());
    }

    /**
     * @param key Key of entry to be migrated.
     * @param val Value of entry to be migrated.
     */
    public void put(K key, V val) {
        V prevVal = buf.put(key, val);

        if (prevVal == null)
            ++totalCnt;

        if ((totalCnt % BUF_SIZE) == 0) {
            targetCache.putAll(buf);

            buf.clear();

            if (log != null)
                log.info("Number of saved entries [cache={}, count={}]", targetCache.getName(), totalCnt);
        }
    }

    @Override public void close() {
        if (totalCnt == 0)
            return;

        targetCache.putAll(buf);

        if (log != null)
            log.info("Total number of saved entries [cache={}, count={}]", targetCache.getName(), totalCnt);
    }
}
