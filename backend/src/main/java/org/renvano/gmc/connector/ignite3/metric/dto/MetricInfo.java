/*
 * Pairs a metric's name with its human-readable description.
 */
package org.renvano.gmc.connector.ignite3.metric.dto;

public record MetricInfo(String metricName, String description) {

}
