/*
 * Registers two Spring cache managers when spring.cache.type is IGNITE or unset, and neither
 * otherwise: an Ignite-backed one marked primary and a local in-memory one.
 */
package org.renvano.gmc.springcache.config;

import org.renvano.gmc.springcache.CustomSpringCacheManager;
import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
@EnableCaching
public class MultipleCacheManagerConfiguration {

    /**
     * Creates custom Spring cache manager.
     *
     * @param ignite          Ignite.
     * @param cacheProxyFactory   Ignite cache proxy factory.
     */
    @ConditionalOnProperty(value = "spring.cache.type", havingValue = "IGNITE", matchIfMissing = true)
    @Primary
    @Bean
    public CacheManager cacheManager(
            @Qualifier("USERS_IGNITE") final GccProxy ignite,
            final GccCacheProxyFactory cacheProxyFactory) {
        // Being primary, this manager is the one injected by type and used by caching annotations
        // that name no manager; it works on the Ignite proxy qualified as USERS_IGNITE.
        return new CustomSpringCacheManager(ignite, cacheProxyFactory);
    }

    /**
     * Creates map cache manager.
     */
    @ConditionalOnProperty(value = "spring.cache.type", havingValue = "IGNITE", matchIfMissing = true)
    @Bean
    public CacheManager localMapCacheManager() {
        // Caches here live only in this JVM's memory and are created on the first request for any
        // name; callers reach this manager through its bean name, localMapCacheManager.
        return new ConcurrentMapCacheManager();
    }
}
