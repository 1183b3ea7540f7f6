package org.renvano.gmc.services.metric;

import java.util.function.Function;

import org.renvano.control.agent.dto.metric.MetricType;
import org.renvano.gmc.dto.topology.Node;
import org.renvano.gmc.dto.topology.TopologySnapshot;

import static org.renvano.control.agent.dto.metric.MetricType.LONG;

/**
 * Enum for storing names, descriptions and closures for computing topology metrics.
 */
public enum TopologyMetric {
    SERVER_NODES_COUNT(
        "cluster.ServerNodesCount",
        LONG,
        "Server nodes count",
        t -> t.getNodes().stream().filter(n -> !n.isClient() && n.isOnline()).count()),
    CLIENT_NODES_COUNT(
        "cluster.ClientNodesCount",
        LONG,
        "Client nodes count",
        t -> t.getNodes().stream().filter(Node::isClient).count()),
    BASELINE_ONLINE_NODES_COUNT(
        "cluster.BaselineOnlineNodesCount",
        LONG,
        "Baseline online nodes count",
        t -> t.getNodes().stream().filter(n -> n.isBaselineNode() && n.isOnline()).count()),
    BASELINE_OFFLINE_NODES_COUNT(
        "cluster.BaselineOfflineNodesCount",
        LONG,
        "Baseline offline nodes count",
        t -> t.getNodes().stream().filter(n -> n.isBaselineNode() && !n.isOnline()).count());

    /** Metric name. */
    private final String name;

    /** Metric type. */
    private final MetricType type;

    /** Metric description. */
    private final String description;

    /** Closure which retrieves metric value from topology snapshot. */
    private final Function<TopologySnapshot, Number> closure;

    /**
     * @param name Metric name.
     * @param type Metric type.
     * @param description Metric description.
     * @param closure Closure which retrieves metric value from topology snapshot.
     */
    TopologyMetric(String name, MetricType type, String description, Function<TopologySnapshot, Number> closure) {
        this.name = name;
        this.type = type;
        this.description = description;
        this.closure = closure;
    }

    /**
     * Gets metric name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets metric type.
     */
    public MetricType getType() {
        return type;
    }

    /**
     * Gets metric description.
     */
    public String getDescription() {
        return description;
    }

    /** Closure which retrieves metric value from topology snapshot. */
    public Function<TopologySnapshot, Number> getClosure() {
        return closure;
    }
}
