/*
 * Copies each record from the ClusterInfo cache into the ClusterInfoV2 cache through the inherited
 * tableCopy, keeping keys unchanged and turning each binary value into an Ignite2ClusterInfo. Each
 * field is read from the source binary object by name, and null flags and counters are passed
 * through falseIfNull or zeroIfNull. Nested binary fields are deserialized through
 * deserializeNullable. The built object is converted back to binary form with the connection's
 * binary API before it is returned for the target cache.
 */
package org.renvano.gmc.db.migration.version;

import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.binary.BinaryObject;
import org.renvano.gmc.dto.cluster.BaselineInfo;
import org.renvano.gmc.dto.cluster.ClusterEdition;
import org.renvano.gmc.dto.cluster.v2.Ignite2ClusterInfo;
import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Migrate ClusterInfo cache to ClusterInfoV2 cache.
 */
@Component
@Slf4j
public class Version20221130 extends CacheSchemaMigration {
    /**
     * @param usersIgnite Cluster connection proxy.
     * @param cacheProvider Caches' proxies factory.
     */
    protected Version20221130(@Qualifier("USERS_IGNITE") GccProxy usersIgnite, GccCacheProxyFactory cacheProvider) {
        super(usersIgnite, cacheProvider);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // UnaryOperator.identity() leaves source keys unchanged in the target cache, so only
        // values are converted.
        tableCopy(ignite, "ClusterInfo", "ClusterInfoV2", UnaryOperator.identity(), val -> {
            // Fields such as features and versions go to the builder exactly as read, with no type
            // cast. The boolean flags, lastSeen and serverNodesCount pass through falseIfNull or
            // zeroIfNull, since the stored fields may be null.
            Ignite2ClusterInfo clusterInfo = Ignite2ClusterInfo.builder()
                .id((UUID)val.field("id"))
                .features(val.field("features"))
                .tag((String)val.field("tag"))
                .lastSeen(zeroIfNull((Long)val.field("lastSeen")))
                .versions(val.field("versions"))
                .priorityQueueSpiEnabled(falseIfNull((Boolean)val.field("priorityQueueSpiEnabled")))
                .managedDeploymentSpiEnabled(falseIfNull((Boolean)val.field("managedDeploymentSpiEnabled")))
                .eventDrivenServiceProcessorEnabled(falseIfNull((Boolean)val.field("eventDrivenServiceProcessorEnabled")))
                .tracingEnabled(falseIfNull((Boolean)val.field("tracingEnabled")))
                .pntInTimeRecoveryEnabled(falseIfNull((Boolean)val.field("pntInTimeRecoveryEnabled")))
                .snapshotsEnabled(falseIfNull((Boolean)val.field("snapshotsEnabled")))
                .secure(falseIfNull((Boolean)val.field("secure")))
                .persistenceEnabled(falseIfNull((Boolean)val.field("persistenceEnabled")))
                .baselineParameters((BaselineInfo)deserializeNullable(val, "baselineParameters"))
                .active(falseIfNull((Boolean)val.field("active")))
                .serverNodesCount(zeroIfNull((Integer)val.field("serverNodesCount")))
                .build();

            // The edition field holds a binary enum, so it is deserialized and only its name()
            // string goes into the new object. For a null edition, the field is left unset and a
            // warning with the cluster id is logged.
            Enum<ClusterEdition> edition = (Enum<ClusterEdition>)deserializeNullable(val, "edition");
            if (edition != null)
                clusterInfo.setEdition(edition.name());
            else
                log.warn("Cluster info with null edition detected {}", clusterInfo.getId());
            // Turning the object back into a BinaryObject keeps the value in the binary form that
            // tableCopy's value function returns.
            return (BinaryObject)ignite.binary().toBinary(clusterInfo);
        });
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Migrate ClusterInfoCache to ClusterInfoV2Cache";
    }

    /**
     * @param val Value to deserialize.
     * @param field Field to deserialize.
     *
     * @return Deserialized field. Can be {@code null} if the field is {@code null}.
     */
    private Object deserializeNullable(BinaryObject val, String field) {
        // A null field is returned as null. Any other value is cast to BinaryObject before
        // deserializing, so this helper is only for fields stored as nested binary objects or
        // binary enums.
        Object obj = val.field(field);
        return obj == null ? obj : ((BinaryObject)obj).deserialize();
    }
}
