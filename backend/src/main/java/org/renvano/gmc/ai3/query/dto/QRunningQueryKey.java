/*
 * Querydsl path model for the composite RunningQueryKey, exposing its two UUID components as
 * comparable paths so predicates can filter or order by cluster and query ID.
 */
package org.renvano.gmc.ai3.query.dto;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.ComparablePath;
import com.querydsl.core.types.dsl.EntityPathBase;

import java.util.UUID;

/**
 * A query DSL-based type for RunningQueryKey
 */
public class QRunningQueryKey extends EntityPathBase<RunningQueryKey> {

    private static final long serialVersionUID = -1581429938L;

    /**
     * Default root, so its paths print as runningQueryKey.clusterId and runningQueryKey.id.
     */
    public static final QRunningQueryKey runningQueryKey = new QRunningQueryKey("runningQueryKey");

    public final ComparablePath<java.util.UUID> clusterId = createComparable("clusterId", java.util.UUID.class);

    public final ComparablePath<java.util.UUID> id = createComparable("id", java.util.UUID.class);

    public QRunningQueryKey(String variable) {
        super(RunningQueryKey.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Copies type and metadata from an existing path to the key.
     */
    public QRunningQueryKey(Path<RunningQueryKey> path) {
        super(path.getType(), path.getMetadata());
    }

    public QRunningQueryKey(PathMetadata metadata) {
        super(RunningQueryKey.class, metadata);
    }

}
