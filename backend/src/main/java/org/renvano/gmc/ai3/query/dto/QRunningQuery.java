/*
 * Querydsl path model for RunningQuery, from which type-safe predicates and sort expressions over
 * its properties are built. Each public field is a typed path created through the EntityPathBase
 * factory methods, and the string passed to each call is the property name that path refers to.
 * UUID fields use comparable paths, numeric fields use number paths for range checks, and text
 * fields use string paths. Every path is a child of this root's metadata, so the root chosen at
 * construction prefixes them all.
 */
package org.renvano.gmc.ai3.query.dto;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.ComparablePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.util.UUID;

/**
 * A query DSL-based type for RunningQuery
 */
public class QRunningQuery extends EntityPathBase<RunningQuery> {

    private static final long serialVersionUID = 652315985L;

    /**
     * Shared root whose paths render as runningQuery.<property>, for example runningQuery.status.
     */
    public static final QRunningQuery runningQuery = new QRunningQuery("runningQuery");

    public final ComparablePath<java.util.UUID> clusterId = createComparable("clusterId", java.util.UUID.class);

    public final NumberPath<Long> duration = createNumber("duration", Long.class);

    public final StringPath errorMessage = createString("errorMessage");

    public final ComparablePath<java.util.UUID> id = createComparable("id", java.util.UUID.class);

    public final StringPath initiatorNode = createString("initiatorNode");

    public final ComparablePath<java.util.UUID> parentId = createComparable("parentId", java.util.UUID.class);

    public final StringPath queryType = createString("queryType");

    public final StringPath schema = createString("schema");

    public final StringPath sql = createString("sql");

    /**
     * A Long number path, so range predicates such as between or goe can bound the start time.
     */
    public final NumberPath<Long> startedAt = createNumber("startedAt", Long.class);

    public final NumberPath<Integer> statementNum = createNumber("statementNum", Integer.class);

    public final StringPath status = createString("status");

    public final ComparablePath<java.util.UUID> transactionId = createComparable("transactionId", java.util.UUID.class);

    public QRunningQuery(String variable) {
        super(RunningQuery.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Takes the type from the given path, so a subtype of RunningQuery keeps its own class.
     */
    public QRunningQuery(Path<? extends RunningQuery> path) {
        super(path.getType(), path.getMetadata());
    }

    /**
     * Reuses existing metadata, for a path nested under another root rather than a new variable.
     */
    public QRunningQuery(PathMetadata metadata) {
        super(RunningQuery.class, metadata);
    }

}
