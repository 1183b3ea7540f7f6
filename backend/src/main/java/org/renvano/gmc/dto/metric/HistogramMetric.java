package org.renvano.gmc.dto.metric;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.ignite.internal.util.typedef.internal.S;

public class HistogramMetric extends Metric {
	/**
	 * Mapping of consistent node IDs to the histogram's values by bound of metric.
	 */
	private final Map<String/*consistentId*/, Map<Long/*bound*/, Number/*value*/>> values;

	/**
	 * @param id Metric id.
	 * @param name          Metric name.
	 * @param ts            Timestamp.
	 */
	public HistogramMetric(long id, String name, long ts) {
		super(id, name, ts);
		values = new HashMap<>();
	}

	/**
	 * @param ts     Timestamp.
	 * @param values Values.
	 * @param id Metric id.
	 */
	public HistogramMetric(long id, long ts, Map<String, Map<Long, Number>> values) {
		super(id, null, ts);
		this.values = values;
	}

	/**
	 * @return Histogram values by bound, per consistent node ID.
	 */
	public Map<String/*consistentId*/, Map<Long/*bounds*/, Number/*values*/>> getValues() {
		return values;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof HistogramMetric)) return false;
		if (!super.equals(o)) return false;
		HistogramMetric metric = (HistogramMetric)o;
		return Objects.equals(values, metric.values);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), values);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return S.toString(HistogramMetric.class, this, super.toString());
	}
}
