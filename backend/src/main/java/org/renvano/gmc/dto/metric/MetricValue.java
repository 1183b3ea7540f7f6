/*
 * Holds one metric's sample at one timestamp, as either simple per-node values or histogram
 * values. Histogram input arrives as per-node maps from bound to value. It is stored as a single
 * sorted bounds array shared by all nodes, plus a per-node array aligned to it. Reads rebuild the
 * per-node maps and drop empty slots.
 */
package org.renvano.gmc.dto.metric;

import java.util.Collections;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.apache.ignite.internal.util.typedef.internal.U;

@Data
@Accessors(chain = true)
public class MetricValue {
	/** Timestamp. */
	private long ts;
	/** Metric id. */
	private long metricId;
	/** Sorted distinct histogram bounds. */
	private long[] bounds;
	/** Histogram values per consistent node ID, indexed in the same order as {@link #bounds}. */
	private Map<String, Number[]> histValues;
	private Map<String, Number> simpleValues;

	public MetricValue(long ts, long metricId) {
		this.ts = ts;
		this.metricId = metricId;
	}

	public MetricValue setHistValuesByBounds(
			Map<String/*consistentId*/, Map<Long/*bound*/, Number/*value*/>> values) {
		// Takes the sorted union of every node's bounds, so nodes reporting {10, 100} and {100,
		// 1000} give [10, 100, 1000].
		bounds = values.values()
				.stream()
				.flatMap(map -> map.keySet().stream())
				.distinct()
				.sorted()
				.mapToLong(Long::longValue)
				.toArray();
		histValues = U.newHashMap(values.size());

		values.forEach((consistentId, valuesByBound) -> {
			Number[] val = new Number[bounds.length];

			for (int i = 0; i < bounds.length; i++)
				val[i] = valuesByBound.get(bounds[i]);

			histValues.put(consistentId, val);
		});

		return this;
	}

	public Map<String/*consistentId*/, Map<Long/*bound*/, Number/*value*/>> getHistValues() {
		// Null when histogram values were never set.
		if (histValues == null)
			return null;

		Map<String, Map<Long, Number>> result = U.newHashMap(histValues.size());

		histValues.keySet().forEach(consistentId -> result.put(consistentId, getHistValues(consistentId)));

		return result;
	}

	public Map<Long/*bound*/, Number/*value*/> getHistValues(String consistentId) {
		Number[] values = histValues.get(consistentId);

		// A node ID with no array, or an empty one, yields an empty map.
		if (F.isEmpty(values))
			return Collections.emptyMap();

		Map<Long, Number> valuesByBound = U.newHashMap(bounds.length);
		for (int i = 0; i < bounds.length; i++) {
			Number val = values[i];

			// Null slots are skipped, so the result holds only the bounds this node reported.
			if (val != null)
				valuesByBound.put(bounds[i], val);
		}

		return valuesByBound;
	}

	@Override
	public String toString() {
		return S.toString(MetricValue.class, this);
	}
}
