package org.renvano.gmc.config;

import java.time.Duration;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

@Data
@Accessors(chain = true)
@Configuration
@RefreshScope
@ConfigurationProperties(prefix = "control.rate-limit")
public class RateLimitProperties {
    /** Default soft limit. */
    private static final long DEFAULT_SOFT_LIMIT = 200;

    /** Default hard limit. */
    private static final long DEFAULT_HARD_LIMIT = 1000;

    /** Default lower threshold. */
    private static final long DEFAULT_LOWER_THRESHOLD = 1000;

    /** Ban duration in seconds. */
    private long banDurationSeconds = 180;

    /** Candidates. */
    private long candidates = 0;

    /** Trace request per second hard limit. */
    private long traceHardLimit = DEFAULT_HARD_LIMIT;

    /** Trace request per second soft limit. */
    private long traceSoftLimit = DEFAULT_SOFT_LIMIT;

    /** Compute request per second hard limit. */
    private long computeHardLimit = DEFAULT_HARD_LIMIT;

    /** Compute request per second soft limit. */
    private long computeSoftLimit = DEFAULT_SOFT_LIMIT;

    /** Query request per second hard limit. */
    private long queryHardLimit = DEFAULT_HARD_LIMIT;

    /** Query request per second soft limit. */
    private long querySoftLimit = DEFAULT_SOFT_LIMIT;

    /** Lifetime of a disconnected connection, in seconds. */
    private long disconnectedLifetimeSeconds = 60 * 15;

    /** Block connection on rate limit violation detection. */
    private boolean blockConnectionOnDetection = false;

    /** Lower threshold. */
    private long lowerThreshold = DEFAULT_LOWER_THRESHOLD;

    /** Diagnostic time in seconds. */
    private long diagnosticTimeSeconds = 30;

    /** Reconnect rate limit per period (count of attempts). */
    private long reconnectRateLimitCount = 5;

    /** Reconnect rate limit period duration. */
    private Duration reconnectRateLimitPeriod = Duration.ofMinutes(1);

    /** Reconnect ban duration. */
    private Duration reconnectBanDuration = Duration.ofMinutes(5);
}
