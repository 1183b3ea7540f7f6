/*
 * Querydsl query type for MetricDescriptionValue: each public field is a typed path whose name
 * must match the entity's property name, and queries build type-safe predicates, projections and
 * orderings from these paths. A query starts from the shared root instance or from a new instance
 * with its own alias.
 */
package org.renvano.gmc.dto.metric;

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

import org.renvano.control.agent.dto.metric.MetricType;

public class QMetricDescriptionValue extends EntityPathBase<MetricDescriptionValue> {

    /**
     * Fixed serial version, since EntityPathBase is Serializable.
     */
    private static final long serialVersionUID = 413205092L;

    /**
     * Shared root path with alias metricDescriptionValue, for queries that need only one reference
     * to the entity.
     */
    public static final QMetricDescriptionValue metricDescriptionValue = new QMetricDescriptionValue("metricDescriptionValue");

    public final ComparablePath<UUID> clusterId = createComparable("clusterId", UUID.class);

    public final StringPath desc = createString("desc");

    public final StringPath description = createString("description");

    public final NumberPath<Long> metricId = createNumber("metricId", Long.class);

    /**
     * Enum path, compared against MetricType constants.
     */
    public final EnumPath<MetricType> metricType = createEnum("metricType", MetricType.class);

    /**
     * A BooleanPath can serve directly as a where predicate.
     */
    public final BooleanPath nodeMetric = createBoolean("nodeMetric");

    public final StringPath tier1 = createString("tier1");

    /**
     * The tier paths are listed alphabetically, so tier10 sits between tier1 and tier2;
     * declaration order does not affect queries.
     */
    public final StringPath tier10 = createString("tier10");

    public final StringPath tier2 = createString("tier2");

    public final StringPath tier3 = createString("tier3");

    public final StringPath tier4 = createString("tier4");

    public final StringPath tier5 = createString("tier5");

    public final StringPath tier6 = createString("tier6");

    public final StringPath tier7 = createString("tier7");

    public final StringPath tier8 = createString("tier8");

    public final StringPath tier9 = createString("tier9");

    public QMetricDescriptionValue(String variable) {
        // forVariable makes a root path under the given alias, so two instances with different
        // aliases can appear in one query.
        super(MetricDescriptionValue.class, PathMetadataFactory.forVariable(variable));
    }

    public QMetricDescriptionValue(Path<? extends MetricDescriptionValue> path) {
        // Reuses another path's type and metadata, for example to wrap a joined path.
        super(path.getType(), path.getMetadata());
    }

    public QMetricDescriptionValue(PathMetadata metadata) {
        super(MetricDescriptionValue.class, metadata);
    }

}
