/*
 * Describes each queryable property of Span as a typed Querydsl path, so queries can filter and
 * sort spans by cluster, node, trace, timing, name, scope, tags and annotations. The shared static
 * instance serves ordinary queries. The constructors build other aliases from a variable name, an
 * existing path or raw path metadata.
 */
package org.renvano.gmc.dto.tracing;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.ComparablePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.ListPath;
import com.querydsl.core.types.dsl.MapPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QueryDsl generated Query class for {@link Span}.
 */
public class QSpan extends EntityPathBase<Span> {

    private static final long serialVersionUID = -1602760875L;

    /**
     * Default alias named span; build another instance with a different name when one query needs
     * the entity twice.
     */
    public static final QSpan span = new QSpan("span");

    /**
     * Annotations are a list path whose elements are simple opaque values, so conditions apply to
     * whole elements or the list, not to an annotation's timestamp or value.
     */
    public final ListPath<Annotation, SimplePath<Annotation>> annotations = this.<Annotation, SimplePath<Annotation>>createList("annotations", Annotation.class, SimplePath.class, PathInits.DIRECT2);

    public final ComparablePath<java.util.UUID> clusterId = createComparable("clusterId", java.util.UUID.class);

    public final NumberPath<Long> duration = createNumber("duration", Long.class);

    public final NumberPath<Long> endTimestamp = createNumber("endTimestamp", Long.class);

    public final StringPath eventNodeConsistentId = createString("eventNodeConsistentId");

    public final ComparablePath<java.util.UUID> eventNodeId = createComparable("eventNodeId", java.util.UUID.class);

    /**
     * The identifier is compared as a SpanId value, while spanId, parentId and traceId are plain
     * string paths.
     */
    public final ComparablePath<SpanId> id = createComparable("id", SpanId.class);

    public final StringPath name = createString("name");

    public final StringPath nodeConsistentId = createString("nodeConsistentId");

    public final StringPath parentId = createString("parentId");

    public final StringPath scope = createString("scope");

    public final StringPath spanId = createString("spanId");

    public final NumberPath<Long> startTimestamp = createNumber("startTimestamp", Long.class);

    public final StringPath stringEventNodeId = createString("stringEventNodeId");

    public final MapPath<String, String, StringPath> tags = this.<String, String, StringPath>createMap("tags", String.class, String.class, StringPath.class);

    public final StringPath traceId = createString("traceId");

    public QSpan(String variable) {
        super(Span.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Takes the type and metadata of an existing path, so a path to a Span subtype or nested
     * property can be used as a QSpan.
     */
    public QSpan(Path<? extends Span> path) {
        super(path.getType(), path.getMetadata());
    }

    public QSpan(PathMetadata metadata) {
        super(Span.class, metadata);
    }

}
