package org.renvano.gmc.connector.ignite3.eventlog.config;

import java.time.Duration;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@Data
@Accessors(chain = true)
@ConfigurationProperties(prefix = "connector.event")
public class EventConfiguration {
    /**
     * Interval between event pushes.
     */
    private Duration pushInterval = Duration.ofSeconds(1);

    /**
     * Number of events to push per batch.
     */
    private int batchSize = 500;

    /**
     * Maximal number of events in the buffer.
     */
    private int maxBufferSize = 10000;

    /**
     * Portion of full buffer capacity above which the buffer is considered overflowing.
     */
    private double overflowThresholdRatio = 0.8;
}
