/*
 * Rebuilds every key of the ComputeWatcher table as a ComputeWatcherKey binary object and keeps
 * the values as they are. It does this through the inherited tableMigration helper, which takes a
 * key mapper and a value mapper.
 */
package org.renvano.gmc.db.migration.version;

import java.util.UUID;

import javax.cache.Cache;

import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.lang.IgniteUuid;
import org.renvano.gmc.dto.compute.ComputeWatcherKey;
import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Change key type for internal cache.
 */
@Component
public class Version20220712 extends CacheSchemaMigration {
    /** {@inheritDoc} */
    @Override public String description() {
        return "Change key type for internal cache.";
    }

    /**
     * @param usersIgnite Production database connection proxy.
     * @param cacheProvider Caches' proxies factory.
     */
    public Version20220712(@Qualifier("USERS_IGNITE") GccProxy usersIgnite, GccCacheProxyFactory cacheProvider) {
        super(usersIgnite, cacheProvider);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // The class is registered with Ignite's binary layer before the migration, so its type is
        // known when the builder below creates keys under its name.
        ignite.binary().registerClass(ComputeWatcherKey.class);
        // Each old key is read as a BinaryObject: clusterId is copied as a UUID, and the nested id
        // object is deserialized into an IgniteUuid before it is set. Values pass through
        // unchanged via Cache.Entry::getValue.
        tableMigration(
            ignite,
            "ComputeWatcher",
            entry -> ignite.binary().builder(ComputeWatcherKey.class.getName())
                .setField(
                    "clusterId",
                    (UUID)((BinaryObject)entry.getKey()).field("clusterId"),
                    UUID.class
                ).setField(
                    "id",
                    (IgniteUuid)((BinaryObject)((BinaryObject)entry.getKey()).field("id")).deserialize(),
                    IgniteUuid.class
                ).build(),
            Cache.Entry::getValue
        );
    }
}
