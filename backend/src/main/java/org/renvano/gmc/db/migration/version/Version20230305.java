package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Migration to add the affinity key to InAppNotificationAcknowledge for supporting an optimal join with InAppNotification.
 */
@Component
public class Version20230305 extends CacheSchemaMigration {
    /**
     * @param ignite Cluster connection proxy.
     * @param cacheProvider Caches' proxies factory.
     */
    protected Version20230305(@Qualifier("USERS_IGNITE") GccProxy ignite, GccCacheProxyFactory cacheProvider) {
        super(ignite, cacheProvider);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        tableMigration(ignite, "InAppNotificationAcknowledge");
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Add the affinity key to InAppNotificationAcknowledge for supporting an optimal join with " +
            "InAppNotification.";
    }
}
