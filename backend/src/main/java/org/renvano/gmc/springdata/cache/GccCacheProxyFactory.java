/*
 * Resolves a cache proxy by name, creating the cache when the cluster does not have it yet. The
 * public overloads all end in the four-argument getOrCreateCache. It looks the cache up and, if it
 * is absent, calls createCache, which builds either a plain replicated cache or one from the
 * configured init script with its CREATE TABLE statements rewritten. It then wraps the result in
 * created and touched expiry policies from the repository configuration. An existing cache is only
 * checked against the configured data region and is not changed.
 */
package org.renvano.gmc.springdata.cache;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;
import javax.cache.expiry.ExpiryPolicy;
import javax.cache.expiry.TouchedExpiryPolicy;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.config.GccRepositoryProperties;
import org.renvano.gmc.springcache.config.CacheProperties;
import org.renvano.gmc.springdata.GccRepositoryConfiguration;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@RequiredArgsConstructor
@Component
@Slf4j
public class GccCacheProxyFactory {
    private final GccRepositoryProperties gccRepoProps;

    /**
     * Supplies the backup count for caches this factory creates, instead of any per-cache value.
     */
    private final CacheProperties cacheProps;

    public <K, V> GccCacheProxy<K, V> getOrCreateCache(GccProxy ignite, String cacheName) {
        // The configuration may be absent for a name; the null is passed on and handled in the
        // overload below.
        return getOrCreateCache(ignite, cacheName, gccRepoProps.configuration(cacheName));
    }

    public <K, V> GccCacheProxy<K, V> getOrCreateCache(GccProxy ignite, String cacheName,
        GccRepositoryConfiguration repoCfg) {
        return getOrCreateCache(ignite, cacheName, repoCfg, null);
    }

    public <K, V> GccCacheProxy<K, V> getOrCreateCache(GccProxy ignite, String cacheName, GccRepositoryConfiguration repoCfg,
        Map<String, String> extraParams) {
        // A missing configuration is logged and replaced by a default-constructed one, so the
        // cache is still resolved.
        if (repoCfg == null) {
            log.warn("Cache configuration is not found for the cache [name=" + cacheName + "]");
            repoCfg = new GccRepositoryConfiguration();
        }

        // A null result means the cache does not exist yet.
        GccCacheProxy<K, V> cache = ignite.cache(cacheName);

        if (cache == null)
            cache = createCache(ignite, cacheName, repoCfg, extraParams);
        else {
            // An existing cache is reused as is: its init script is not run and a region mismatch
            // is only logged.
            checkCacheDataRegion(cache, repoCfg.getDataRegionName());
        }

        // Timeouts are converted to milliseconds, e.g. a 30 s timeout becomes
        // Duration(MILLISECONDS, 30000), counted from entry creation.
        if (repoCfg.getCreateExpirationTimeout() != null) {
            ExpiryPolicy plc = CreatedExpiryPolicy.factoryOf(
                new Duration(TimeUnit.MILLISECONDS, repoCfg.getCreateExpirationTimeout().toMillis())).create();

            cache = cache.withExpiryPolicy(plc);
        }

        // Applied after the created policy, to the proxy returned by that step; a touched policy
        // restarts the countdown on access and update.
        if (repoCfg.getTouchExpirationTimeout() != null) {
            ExpiryPolicy plc = TouchedExpiryPolicy.factoryOf(
                new Duration(TimeUnit.MILLISECONDS, repoCfg.getTouchExpirationTimeout().toMillis())).create();

            cache = cache.withExpiryPolicy(plc);
        }

        return cache;
    }

    private <K, V> GccCacheProxy<K, V> createCache(GccProxy ignite, String cacheName, GccRepositoryConfiguration cfg, Map<String, String> extraParams) {

        String dataRegionName = cfg.getDataRegionName();

        int backups = cacheProps.getBackups();

        // Without an init script the cache is created in REPLICATED mode; the backups value is
        // still passed through.
        if (F.isEmpty(cfg.getInitScript())) {
            return ignite.getOrCreateCache(cacheName, CacheMode.REPLICATED, dataRegionName, backups);
        }

        for (String qryString : cfg.getInitScript()) {
            // Only statements that start with this exact, case-sensitive prefix are rewritten; all
            // others run unchanged.
            if (isCreateTableQuery(qryString)) {
                // add data_region parameter for the 'CREATE TABLE' query
                CreateTableQuery createTableQry = new CreateTableQuery(qryString);

                if (!F.isEmpty(dataRegionName))
                    createTableQry.addExtraParameter("data_region", dataRegionName);

                // The template parameter names the cache mode, e.g. template=partitioned becomes
                // CacheMode.PARTITIONED. A value that is not a CacheMode constant makes valueOf
                // throw IllegalArgumentException, and the remaining statements are not run.
                String cacheMode = createTableQry.getExtraParameterValue("template");

                if (!F.isEmpty(cacheMode)) {
                    CacheMode mode = CacheMode.valueOf(cacheMode.toUpperCase());

                    if (mode == CacheMode.PARTITIONED) {
                        // overwrite backups from the properties
                        createTableQry.addExtraParameter("backups", String.valueOf(backups));
                    }
                }

                // Binds the created table to this cache name so the lookup after the script can
                // find it.
                createTableQry.addExtraParameter("cache_name", cacheName);

                if (!CollectionUtils.isEmpty(extraParams))
                    extraParams.forEach(createTableQry::addExtraParameter);

                qryString = createTableQry.getCreateTableQuery();
            }

            // getAll drains each cursor, so every statement completes before the next one starts.
            ignite.query(new SqlFieldsQuery(qryString)).getAll();
        }

        // Looked up again by name because the script, not this method, created the cache.
        return ignite.cache(cacheName);
    }

    private static boolean isCreateTableQuery(String qry) {
        return qry.startsWith("CREATE TABLE");
    }

    private static String regionName(String name) {
        // Null or empty names map to "default", so an unset region and an explicit "default"
        // compare equal.
        if (F.isEmpty(name))
            return "default";
        return name;
    }

    private static <K, V> void checkCacheDataRegion(GccCacheProxy<K, V> cache, String dataRegion) {
        String expDataRegion = regionName(dataRegion);

        String actualDataRegion = regionName(cache.getDataRegionName());

        if (!Objects.equals(expDataRegion, actualDataRegion)) {
            log.warn(
                "A custom region '{}' is declared for the cache '{}', but the cache is already created in the data region '{}'",
                expDataRegion, cache.getName(), actualDataRegion);
        }
    }
}
