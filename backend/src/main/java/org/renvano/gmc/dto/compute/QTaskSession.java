/*
 * Typed QueryDsl metadata for TaskSession: each public final field is a path that queries use to
 * reference the TaskSession property of the same name, e.g.
 * taskSession.status.eq(TaskInfoStatus.RUNNING) or taskSession.startedAt.desc() for ordering. The
 * static taskSession instance is the default root variable, and the constructors build other
 * roots. Paths are bound by the name strings passed to the create methods, so those strings must
 * stay equal to the TaskSession property names. jobNodes is a collection path whose elements are
 * comparable UUID paths, so conditions such as containment can be placed on job node ids.
 */
package org.renvano.gmc.dto.compute;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.CollectionPath;
import com.querydsl.core.types.dsl.ComparablePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.EnumPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import org.apache.ignite.lang.IgniteUuid;

/**
 * QueryDsl Query class for {@link TaskSession}.
 */
public class QTaskSession extends EntityPathBase<TaskSession> {
    /** */
    private static final long serialVersionUID = 1L;

    /** Default instance. */
    public static final QTaskSession taskSession = new QTaskSession("taskSession");

    /** Cluster id. */
    public final ComparablePath<java.util.UUID> clusterId = createComparable("clusterId", java.util.UUID.class);

    /** Subject that started the task. */
    public final StringPath createdBy = createString("createdBy");

    /** Duration. */
    public final NumberPath<Long> duration = createNumber("duration", Long.class);

    /** End time. */
    public final NumberPath<Long> endedAt = createNumber("endedAt", Long.class);

    /** Task session id. */
    public final SimplePath<IgniteUuid> id = createSimple("id", IgniteUuid.class);

    /** Job nodes. */
    public final CollectionPath<java.util.UUID, ComparablePath<java.util.UUID>> jobNodes =
        this.<java.util.UUID, ComparablePath<java.util.UUID>>createCollection("jobNodes", java.util.UUID.class,
            ComparablePath.class, PathInits.DIRECT2);

    /** Reducer node id. */
    public final ComparablePath<java.util.UUID> reducerId = createComparable("reducerId", java.util.UUID.class);

    /** Stack trace. */
    public final StringPath stacktrace = createString("stacktrace");

    /** Start time. */
    public final NumberPath<Long> startedAt = createNumber("startedAt", Long.class);

    /** Status. */
    public final EnumPath<TaskInfoStatus> status = createEnum("status", TaskInfoStatus.class);

    /** Task name. */
    public final StringPath taskName = createString("taskName");

    /** Version. */
    public final NumberPath<Long> version = createNumber("version", Long.class);

    /** @param variable Variable name. */
    public QTaskSession(String variable) {
        // Builds a root path named by the given variable, so a second instance with another name
        // can sit beside the default taskSession in one query, e.g. in a self-join, without the
        // aliases clashing.
        super(TaskSession.class, PathMetadataFactory.forVariable(variable));
    }

    /** @param path Path. */
    public QTaskSession(Path<? extends TaskSession> path) {
        // Takes both type and metadata from the given path, so the new instance points at the same
        // place in a query as that path, for example a property of another entity path.
        super(path.getType(), path.getMetadata());
    }

    /** @param metadata Metadata. */
    public QTaskSession(PathMetadata metadata) {
        // Keeps the metadata exactly as given and fixes the type to TaskSession, for paths whose
        // metadata was built elsewhere.
        super(TaskSession.class, metadata);
    }
}
