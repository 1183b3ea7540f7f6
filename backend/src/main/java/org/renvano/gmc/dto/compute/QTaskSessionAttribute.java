/*
 * Typed QueryDsl metadata for TaskSessionAttribute, used to filter and order stored attributes by
 * cluster, session id, name, value or version. Each path is bound to the property named by its
 * string, so renaming a TaskSessionAttribute property requires renaming the string too. The static
 * taskSessionAttribute instance is the default root.
 */
package org.renvano.gmc.dto.compute;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.ComparablePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import org.apache.ignite.lang.IgniteUuid;

/**
 * QueryDsl Query class for {@link TaskSessionAttribute}.
 */
public class QTaskSessionAttribute extends EntityPathBase<TaskSessionAttribute> {
    /** */
    private static final long serialVersionUID = 1L;

    /** Default instance. */
    public static final QTaskSessionAttribute taskSessionAttribute = new QTaskSessionAttribute("taskSessionAttribute");

    /** Cluster id. */
    public final ComparablePath<java.util.UUID> clusterId = createComparable("clusterId", java.util.UUID.class);

    /** Attribute name. */
    public final StringPath name = createString("name");

    /** Task session id. */
    public final SimplePath<IgniteUuid> sessionId = createSimple("sessionId", IgniteUuid.class);

    /** Attribute value. */
    public final StringPath value = createString("value");

    /** Version. */
    public final NumberPath<Long> version = createNumber("version", Long.class);

    /** @param variable Variable name. */
    public QTaskSessionAttribute(String variable) {
        // Root path under the given variable name, so it can be used next to the default instance
        // in one query.
        super(TaskSessionAttribute.class, PathMetadataFactory.forVariable(variable));
    }

    /** @param path Path. */
    public QTaskSessionAttribute(Path<? extends TaskSessionAttribute> path) {
        // Copies the type and metadata of the given path.
        super(path.getType(), path.getMetadata());
    }

    /** @param metadata Metadata. */
    public QTaskSessionAttribute(PathMetadata metadata) {
        // Uses the given metadata unchanged, with TaskSessionAttribute as the type.
        super(TaskSessionAttribute.class, metadata);
    }
}
