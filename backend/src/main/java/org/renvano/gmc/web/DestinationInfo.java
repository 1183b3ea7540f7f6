/*
 * Parses a destination string against an Ant-style template and keeps the cluster UUID and any
 * metric IDs taken from its template variables. The static factory is the only way to build one,
 * and all fields are fixed at construction. Equality and hashing depend on the destination string
 * alone.
 */
package org.renvano.gmc.web;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

public class DestinationInfo {
    private final String dest;
    private final UUID clusterId;
    private final Set<Long> metricIds;

    private DestinationInfo(String pattern, String dest) {
        PathMatcher pathMatcher = new AntPathMatcher();

        // The match fails if the destination does not fit the pattern.
        Map<String, String> vars = pathMatcher.extractUriTemplateVariables(pattern, dest);

        this.dest = dest;
        // A missing or malformed clusterId variable makes construction throw.
        this.clusterId = UUID.fromString(vars.get("clusterId"));
        // Example: "5,7,5" yields {5, 7}. A non-numeric item throws NumberFormatException. An
        // absent variable gives an empty set.
        this.metricIds = vars.get("metricIds") != null
            ? Arrays.stream(vars.get("metricIds").split(",")).map(Long::valueOf).collect(Collectors.toSet())
            : Collections.emptySet();
    }

    public String getDestination() {
        return dest;
    }

    public UUID getClusterId() {
        return clusterId;
    }

    public Set<Long> getMetricIds() {
        return metricIds;
    }

    public static DestinationInfo of(String pattern, String dest) {
        return new DestinationInfo(pattern, dest);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        DestinationInfo that = (DestinationInfo)o;

        // Cluster and metric IDs are ignored here, since they are derived from the destination.
        return dest.equals(that.dest);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dest);
    }
}
