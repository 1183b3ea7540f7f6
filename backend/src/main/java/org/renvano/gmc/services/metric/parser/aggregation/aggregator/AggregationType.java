package org.renvano.gmc.services.metric.parser.aggregation.aggregator;

/** Aggregation type. */
public enum AggregationType {
    /** Metric sum value between all nodes. */
    SUM("sum"),

    /** Max value between all nodes. */
    MAX("max"),

    /** Min value between all nodes. */
    MIN("min"),

    /** First metric value. */
    FIRST("any"),

    /** Metric arithmetic average value between all nodes. */
    AVERAGE("avg");

    /**
     * Short string representation description of aggregation.
     */
    private final String suffix;

    /** */
    AggregationType(String suffix) {
        this.suffix = suffix;
    }

    /** */
    public String getSuffix() {
        return suffix;
    }
}
