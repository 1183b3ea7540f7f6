/*
 * Describes AlertEvent fields as typed QueryDsl query paths, so that queries over alert events can
 * build type-checked predicates such as alertEvent.clusterId.eq(id) or
 * alertEvent.state.eq(TriggerState.ALERTING). Each public path field is created by the
 * EntityPathBase factory methods under the same name as the matching AlertEvent property. The
 * static alertEvent instance is the usual entry point, and the constructors give other roots.
 */
package org.renvano.gmc.dto.alert;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.ComparablePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.EnumPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QueryDsl Query class for {@link AlertEvent}.
 */
public class QAlertEvent extends EntityPathBase<AlertEvent> {
    /** */
    private static final long serialVersionUID = 1L;

    /** Default instance. */
    public static final QAlertEvent alertEvent = new QAlertEvent("alertEvent");

    /** Alert id. */
    public final ComparablePath<java.util.UUID> alertId = createComparable("alertId", java.util.UUID.class);

    /** Cluster id. */
    public final ComparablePath<java.util.UUID> clusterId = createComparable("clusterId", java.util.UUID.class);

    /** Cluster tag. */
    public final StringPath clusterTag = createString("clusterTag");

    /** Node consistent id. */
    public final StringPath consistentId = createString("consistentId");

    /** Event id. */
    public final ComparablePath<java.util.UUID> id = createComparable("id", java.util.UUID.class);

    /** Message. */
    public final StringPath message = createString("message");

    /** State. */
    public final EnumPath<TriggerState> state = createEnum("state", TriggerState.class);

    /** Timestamp. */
    public final NumberPath<Long> timestamp = createNumber("timestamp", Long.class);

    /** @param variable Variable name. */
    public QAlertEvent(String variable) {
        // Starts a root path under the given variable name; the default instance uses
        // "alertEvent", so its paths read alertEvent.timestamp and so on.
        super(AlertEvent.class, PathMetadataFactory.forVariable(variable));
    }

    /** @param path Path. */
    public QAlertEvent(Path<? extends AlertEvent> path) {
        // Takes both type and metadata from the given path, so the field paths resolve relative to
        // it.
        super(path.getType(), path.getMetadata());
    }

    /** @param metadata Metadata. */
    public QAlertEvent(PathMetadata metadata) {
        // Keeps the AlertEvent type and takes metadata from elsewhere, such as a parent path.
        super(AlertEvent.class, metadata);
    }
}
