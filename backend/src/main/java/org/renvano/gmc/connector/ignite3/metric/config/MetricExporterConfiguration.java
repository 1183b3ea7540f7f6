/*
 * Holds a named exporter setting built through a builder with chainable setters. EMPTY is a shared
 * instance whose two fields are both null.
 */
package org.renvano.gmc.connector.ignite3.metric.config;

import lombok.Builder;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Builder(toBuilder = true)
@Accessors(chain = true)
public class MetricExporterConfiguration {
    public static final MetricExporterConfiguration EMPTY = MetricExporterConfiguration.builder().build();

    private String name;
    private String exporterName;
}
