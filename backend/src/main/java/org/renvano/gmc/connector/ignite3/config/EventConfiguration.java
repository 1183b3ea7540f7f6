package org.renvano.gmc.connector.ignite3.config;

import java.time.Duration;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Accessors(chain = true)
@Component
@ConfigurationProperties(prefix = "connector.cluster.event")
public class EventConfiguration {
    /** Scheduling frequency for emit flux of cluster events to GMC. */
    private Duration sinkFrequency = Duration.ofSeconds(5);
}
