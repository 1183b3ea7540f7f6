/*
 * Immutable key pairing a timestamp with a metric id; Lombok generates its constructor, getters,
 * equals and hashCode over both fields.
 */
package org.renvano.gmc.dto.metric;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.ignite.internal.util.typedef.internal.S;

@Data
@AllArgsConstructor
public class MetricClusterKey {
	/** Timestamp. */
	private final long ts;
	/** Metric id. */
	private final long metricId;

	/**
	 * Defining toString here makes Lombok skip its own, so Ignite's S helper formats the output
	 * instead.
	 */
	@Override
	public String toString() {
		return S.toString(MetricClusterKey.class, this);
	}
}
