/*
 * Describes each queryable property of Trace as a typed Querydsl path for filtering and sorting
 * traces by cluster, completion, timing, span counts, name, scope and detail entries. The static
 * instance is the default alias. The constructors create other aliases from a variable name, an
 * existing path or path metadata.
 */
package org.renvano.gmc.dto.tracing;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.ComparablePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.MapPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QueryDsl generated Query class for {@link Trace}.
 */
public class QTrace extends EntityPathBase<Trace> {

    private static final long serialVersionUID = 1855003290L;

    public static final QTrace trace = new QTrace("trace");

    public final ComparablePath<java.util.UUID> clusterId = createComparable("clusterId", java.util.UUID.class);

    public final BooleanPath completed = createBoolean("completed");

    public final MapPath<String, String, StringPath> details = this.<String, String, StringPath>createMap("details", String.class, String.class, StringPath.class);

    public final NumberPath<Long> duration = createNumber("duration", Long.class);

    /**
     * Both endTimestamp and endTs are declared, matching Trace's getEndTimestamp accessor and its
     * endTs field; startTimestamp and startTs pair up the same way.
     */
    public final NumberPath<Long> endTimestamp = createNumber("endTimestamp", Long.class);

    public final NumberPath<Long> endTs = createNumber("endTs", Long.class);

    public final StringPath id = createString("id");

    public final StringPath name = createString("name");

    public final StringPath scope = createString("scope");

    /**
     * Per-scope span counts are a map from scope name to integer, so conditions can target map
     * keys and values.
     */
    public final MapPath<String, Integer, NumberPath<Integer>> scopeSpanCounts = this.<String, Integer, NumberPath<Integer>>createMap("scopeSpanCounts", String.class, Integer.class, NumberPath.class);

    /**
     * Holds the total that Trace.merge recomputes as the sum of scopeSpanCounts.
     */
    public final NumberPath<Integer> spanCount = createNumber("spanCount", Integer.class);

    public final NumberPath<Long> startTimestamp = createNumber("startTimestamp", Long.class);

    public final NumberPath<Long> startTs = createNumber("startTs", Long.class);

    public QTrace(String variable) {
        super(Trace.class, PathMetadataFactory.forVariable(variable));
    }

    public QTrace(Path<? extends Trace> path) {
        super(path.getType(), path.getMetadata());
    }

    public QTrace(PathMetadata metadata) {
        super(Trace.class, metadata);
    }

}
