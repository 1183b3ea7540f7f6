/*
 * Querydsl path model for SnapshotOperationInfo, in which each public field is a typed path to one
 * property, used to build type-checked filters and orderings over snapshot operations. The static
 * snapshotOperationInfo instance is the default root. The constructors build roots from a variable
 * name, from another path, or from raw path metadata. Property names passed to the create calls
 * must match the entity's field names.
 */
package org.renvano.gmc.dto.snapshot;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.ComparablePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.EnumPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.util.UUID;

import org.apache.ignite.lang.IgniteUuid;

/**
 * QSnapshotOperationInfo is a Querydsl query type for SnapshotOperationInfo
 */
@SuppressWarnings("all")
public class QSnapshotOperationInfo extends EntityPathBase<SnapshotOperationInfo> {

    private static final long serialVersionUID = 1535319814L;

    /**
     * Shared root bound to the variable name snapshotOperationInfo; a query joining the entity
     * twice needs a second instance with another name.
     */
    public static final QSnapshotOperationInfo snapshotOperationInfo = new QSnapshotOperationInfo("snapshotOperationInfo");

    public final ComparablePath<UUID> clusterId = createComparable("clusterId", UUID.class);

    public final NumberPath<Long> duration = createNumber("duration", Long.class);

    public final StringPath failureReason = createString("failureReason");

    public final BooleanPath full = createBoolean("full");

    public final ComparablePath<IgniteUuid> operationId = createComparable("operationId", IgniteUuid.class);

    public final NumberPath<Double> operationProgress = createNumber("operationProgress", Double.class);

    public final StringPath scheduleName = createString("scheduleName");

    public final NumberPath<Long> snapshotId = createNumber("snapshotId", Long.class);

    public final NumberPath<Long> startedAt = createNumber("startedAt", Long.class);

    public final StringPath status = createString("status");

    /**
     * Enum path, so conditions compare against SnapshotOperationType constants, whereas status is
     * matched as a plain string.
     */
    public final EnumPath<SnapshotOperationType> type = createEnum("type", SnapshotOperationType.class);

    public QSnapshotOperationInfo(String variable) {
        super(SnapshotOperationInfo.class, PathMetadataFactory.forVariable(variable));
    }

    @SuppressWarnings("all")
    public QSnapshotOperationInfo(Path<? extends SnapshotOperationInfo> path) {
        // The raw Class cast lets a path typed on a subtype of SnapshotOperationInfo serve as this
        // root.
        super((Class)path.getType(), path.getMetadata());
    }

    public QSnapshotOperationInfo(PathMetadata metadata) {
        super(SnapshotOperationInfo.class, metadata);
    }

}
