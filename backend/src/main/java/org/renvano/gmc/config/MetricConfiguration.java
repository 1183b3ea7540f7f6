package org.renvano.gmc.config;

import java.time.Duration;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Metric storage and metric collection settings ({@code control.metric.*}, {@code control.metric-collector.*}).
 */
@Data
@Accessors(chain = true)
@Configuration
@ConfigurationProperties(prefix = "control")
public class MetricConfiguration {
    /** Metric storage settings. */
    private Metric metric = new Metric();

    /** Metric collection settings. */
    private MetricCollector metricCollector = new MetricCollector();

    /** Metric storage settings. */
    @Data
    @Accessors(chain = true)
    public static class Metric {
        /** Days metrics are kept. */
        private long ttl = 7;

        /** Max count of stored metric values per cluster. */
        private long limit = 10_000_000L;

        /** Part of the limit that may be exceeded before the oldest values are deleted. */
        private double bufRatio = 1.1;
    }

    /** Metric collection settings. */
    @Data
    @Accessors(chain = true)
    public static class MetricCollector {
        /** Interval between metric pulls. */
        private Duration pullInterval = Duration.ofMinutes(1);

        /** Whether only the metrics in use are requested from the clusters. */
        private boolean limitEnabled = true;

        /** Queue size of the metric executor above which a pull is skipped. */
        private int backpressureThreshold = 100;
    }
}
