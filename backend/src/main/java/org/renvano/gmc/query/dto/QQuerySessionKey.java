/*
 * Gives QueryDSL typed paths for the two parts of QuerySessionKey, clusterId and globalQueryId,
 * which match the same-named paths in QQuerySession. The static instance uses the alias
 * querySessionKey, and the constructors build other aliases or wrap existing paths.
 */
package org.renvano.gmc.query.dto;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.ComparablePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.StringPath;

import java.util.UUID;

public class QQuerySessionKey extends EntityPathBase<QuerySessionKey> {

    private static final long serialVersionUID = 1115983340L;

    /** The static `q query session key` instance for query session keys. */
    public static final QQuerySessionKey querySessionKey = new QQuerySessionKey("querySessionKey");

    public final ComparablePath<UUID> clusterId = createComparable("clusterId", UUID.class);

    public final StringPath globalQueryId = createString("globalQueryId");

    public QQuerySessionKey(String variable) {
        // Builds a root path that takes the given variable name as its alias.
        super(QuerySessionKey.class, PathMetadataFactory.forVariable(variable));
    }

    public QQuerySessionKey(Path<? extends QuerySessionKey> path) {
        super(path.getType(), path.getMetadata());
    }

    public QQuerySessionKey(PathMetadata metadata) {
        super(QuerySessionKey.class, metadata);
    }
}
