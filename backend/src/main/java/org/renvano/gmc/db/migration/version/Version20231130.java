/*
 * A migration step that runs the base class's tableMigration on the users grid for
 * Ignite2ClusterInfo, ClusterTopology and CacheInfo, each with a key mapper and a value mapper
 * applied to every entry.
 */
package org.renvano.gmc.db.migration.version;

import javax.cache.Cache;

import org.apache.ignite.binary.BinaryObject;
import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Recreate Ignite2ClusterInfo, ClusterTopology and CacheInfo tables.
 */
@Component
public class Version20231130 extends CacheSchemaMigration {
    /** Constructor. */
    protected Version20231130(
            @Qualifier("USERS_IGNITE") GccProxy userIgnite,
            GccCacheProxyFactory cacheProxyFactory
    ) {
        super(userIgnite, cacheProxyFactory);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // Keys pass through unchanged. Each value is deserialized to its Java object and turned
        // back into a BinaryObject by the grid's binary API, so the stored binary form is rebuilt
        // from the current class.
        tableMigration(
                ignite,
                "Ignite2ClusterInfo",
                Cache.Entry::getKey,
                entry -> (BinaryObject) ignite.binary().toBinary(entry.getValue().deserialize())
        );

        tableMigration(
            ignite,
            "ClusterTopology",
            Cache.Entry::getKey,
                entry -> (BinaryObject) ignite.binary().toBinary(entry.getValue().deserialize())
        );

        tableMigration(
            ignite,
            "CacheInfo",
            Cache.Entry::getKey,
                entry -> (BinaryObject) ignite.binary().toBinary(entry.getValue().deserialize())
        );
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Recreate Ignite2ClusterInfo, CacheIndo and ClusterTopology tables.";
    }
}
