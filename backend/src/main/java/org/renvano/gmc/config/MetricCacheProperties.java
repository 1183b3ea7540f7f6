package org.renvano.gmc.config;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the per-cluster metric caches ({@code control.metric.cache.*}).
 */
@Data
@Accessors(chain = true)
@Configuration
@ConfigurationProperties(prefix = "control.metric.cache")
public class MetricCacheProperties {
    /** Script creating the metric table, {@code %s} is replaced by the table name. */
    private String initScriptTemplate = "CREATE TABLE IF NOT EXISTS %s (ts BIGINT, metricId BIGINT, bounds OTHER, " +
        "histValues OTHER, simpleValues OTHER, PRIMARY KEY (ts, metricId)) WITH \"template=partitioned," +
        "key_type=org.renvano.gmc.dto.metric.MetricClusterKey,value_type=org.renvano.gmc.dto.metric.MetricValue\"";
}
