/*
 * A migration step that splits the ClusterInfoV2 table on the users grid into two tables, based on
 * the runtime type of each stored value. It calls the base class's tableCopy twice over the same
 * source, and each time a filter deserializes the value and keeps only one class.
 */
package org.renvano.gmc.db.migration.version;

import java.util.function.UnaryOperator;

import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.dto.cluster.v2.Ignite2ClusterInfo;
import org.renvano.gmc.dto.cluster.v2.Ignite3ClusterInfo;
import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Migrate ClusterInfoCache to Ignite2ClusterInfo and Ignite3ClusterInfo.
 */
@Slf4j
@Component
public class Version20230616 extends CacheSchemaMigration {
    /** Constructor. */
    protected Version20230616(
        @Qualifier("USERS_IGNITE") GccProxy ignite,
        GccCacheProxyFactory cacheProxyFactory
    ) {
        super(ignite, cacheProxyFactory);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // Identity mappers copy keys and values unchanged, and each row is deserialized once per
        // pass. A row whose value is neither type is copied to neither table.
        tableCopy(
            ignite,
            "ClusterInfoV2",
            "Ignite2ClusterInfo",
            (k, v) -> v.deserialize() instanceof Ignite2ClusterInfo,
            UnaryOperator.identity(),
            UnaryOperator.identity()
        );

        tableCopy(
            ignite,
            "ClusterInfoV2",
            "Ignite3ClusterInfo",
            (k, v) -> v.deserialize() instanceof Ignite3ClusterInfo,
            UnaryOperator.identity(),
            UnaryOperator.identity()
        );
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Migrate ClusterInfoCache to Ignite2ClusterInfo and Ignite3ClusterInfo";
    }
}
