/*
 * Holds one metric's name together with its value type.
 */
package org.renvano.gmc.connector.ignite3.metric.service;

record MetricRegistrySchemaItem(String name, MetricType metricType) {

}
