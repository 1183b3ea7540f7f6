/*
 * Groups a named metric set with the infos of its metrics.
 */
package org.renvano.gmc.connector.ignite3.metric.dto;

import java.util.Collection;

public record MetricSetInfo(String setName, Collection<MetricInfo> infos) {

}
