/*
 * Binds the connector.metric-sender properties to a Spring configuration bean. The primitive
 * enabled flag stays false when the property is unset.
 */
package org.renvano.gmc.connector.ignite3.metric.config;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Data
@Accessors(chain = true)
@Configuration
@ConfigurationProperties(prefix = "connector.metric-sender")
public class MetricConnectorConfiguration {
    private boolean enabled;
}
