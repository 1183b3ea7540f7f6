/*
 * Describes QuerySession to QueryDSL as typed paths, one for each property, so queries can filter
 * and sort sessions with type-checked expressions instead of raw strings. Each path's string name
 * has to match the QuerySession property it stands for. The static instance uses the alias
 * querySession, and the constructors create other aliases for self-joins or subqueries, or wrap an
 * existing path or metadata.
 */
package org.renvano.gmc.query.dto;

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

public class QQuerySession extends EntityPathBase<QuerySession> {

    /**
     * Fixed serial version; changing it stops older serialized instances of this path from
     * deserializing.
     */
    private static final long serialVersionUID = -538149005L;

    /** The static `q query session` instance for query sessions. */
    public static final QQuerySession querySession = new QQuerySession("querySession");

    public final BooleanPath cancellable = createBoolean("cancellable");

    public final ComparablePath<UUID> clusterId = createComparable("clusterId", UUID.class);

    public final BooleanPath distributedJoins = createBoolean("distributedJoins");

    public final NumberPath<Long> duration = createNumber("duration", Long.class);

    public final BooleanPath enforceJoinOrder = createBoolean("enforceJoinOrder");

    public final StringPath failedReason = createString("failedReason");

    public final StringPath globalQueryId = createString("globalQueryId");

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final BooleanPath lazy = createBoolean("lazy");

    public final BooleanPath local = createBoolean("local");

    public final ComparablePath<UUID> nodeId = createComparable("nodeId", UUID.class);

    public final StringPath query = createString("query");

    public final StringPath queryInitiatorId = createString("queryInitiatorId");

    /**
     * Typed with QueryInfoType, so comparisons take enum constants rather than strings.
     */
    public final EnumPath<QueryInfoType> queryType = createEnum("queryType", QueryInfoType.class);

    public final StringPath schemaName = createString("schemaName");

    public final StringPath stacktrace = createString("stacktrace");

    public final NumberPath<Long> startedAt = createNumber("startedAt", Long.class);

    public final EnumPath<QueryInfoStatus> status = createEnum("status", QueryInfoStatus.class);

    public QQuerySession(String variable) {
        // The variable name becomes the alias in the query, so two instances with different names
        // can appear in one query.
        super(QuerySession.class, PathMetadataFactory.forVariable(variable));
    }

    public QQuerySession(Path<? extends QuerySession> path) {
        // Takes the type and metadata of the given path, so the new object keeps that path's alias
        // and parent.
        super(path.getType(), path.getMetadata());
    }

    public QQuerySession(PathMetadata metadata) {
        // Used when the metadata already exists, for example for a path nested under a parent.
        super(QuerySession.class, metadata);
    }
}
