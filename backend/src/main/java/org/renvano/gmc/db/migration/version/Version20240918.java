/*
 * Resets the MetricDescriptionValue table on the metrics database. It keeps a second proxy,
 * injected with the METRICS_IGNITE qualifier, next to the accounts proxy that the parent class
 * stores.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Version20240918.
 */
@Slf4j
@Component
public class Version20240918 extends CacheSchemaMigration {
    /** Metrics database interface. */
    protected final GccProxy traceIgnite;

    /**
     * @param ignite Accounts database interface.
     * @param traceIgnite Metrics database interface.
     * @param cacheProxyFactory RenvaNo caches factory.
     */
    public Version20240918(
        @Qualifier("USERS_IGNITE") GccProxy ignite,
        @Qualifier("METRICS_IGNITE") GccProxy traceIgnite,
        GccCacheProxyFactory cacheProxyFactory
    ) {
        // The parent receives the accounts proxy, so the inherited ignite field is not the one
        // used in up(); only traceIgnite reaches resetTable.
        super(ignite, cacheProxyFactory);

        this.traceIgnite = traceIgnite;
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // The cache factory is the same one passed to the parent, but the target database comes
        // from the traceIgnite argument.
        resetTable(traceIgnite, cacheProxyFactory, "MetricDescriptionValue");
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "MetricDescription migration.";
    }
}
