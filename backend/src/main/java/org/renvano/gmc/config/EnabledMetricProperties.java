package org.renvano.gmc.config;

import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Metric templates always requested from the clusters ({@code control.metric.enabled-templates}).
 */
@Data
@Accessors(chain = true)
@Configuration
@ConfigurationProperties(prefix = "control.metric")
public class EnabledMetricProperties {
    /** Metric templates. */
    private List<String> enabledTemplates = Collections.emptyList();
}
