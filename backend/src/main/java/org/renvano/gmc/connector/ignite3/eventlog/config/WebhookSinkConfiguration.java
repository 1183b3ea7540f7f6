package org.renvano.gmc.connector.ignite3.eventlog.config;

import jakarta.validation.constraints.Min;

import java.time.Duration;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@Data
@Accessors(chain = true)
@ConfigurationProperties(prefix = "connector.cluster.event")
public class WebhookSinkConfiguration {

    /**
     * Number of events in the sink request.
     */
    @Min(1)
    private long sinkBatchSize = 100;

    /**
     * How frequently the sink pushes events.
     */
    private Duration sinkFrequency = Duration.ofSeconds(5);

}
