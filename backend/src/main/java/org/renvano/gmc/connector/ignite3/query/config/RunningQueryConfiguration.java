package org.renvano.gmc.connector.ignite3.query.config;

import java.time.Duration;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Settings of the running queries buffer that the connector pushes to Control Center.
 */
@Component
@Data
@Accessors(chain = true)
@ConfigurationProperties(prefix = "connector.running-query")
public class RunningQueryConfiguration {
    /** Interval between running query event pushes. */
    private Duration pushInterval = Duration.ofSeconds(1);

    /** Maximal number of query events in the buffer. */
    private int maxCacheSize = 10000;
}
