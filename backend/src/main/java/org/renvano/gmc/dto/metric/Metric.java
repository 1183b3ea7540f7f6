package org.renvano.gmc.dto.metric;

import java.util.Objects;

import org.apache.ignite.internal.util.typedef.internal.S;

public abstract class Metric {
	/** Timestamp. */
	private final long ts;
	/** Metric id. */
	private final long id;
	/** Metric name. */
	private final String name;

	/**
	 * @param name Metric name.
	 * @param ts   Timestamp.
	 * @param id Metric id.
	 */
	public Metric(long id, String name, long ts) {
		this.id = id;
		this.name = name;
		this.ts = ts;
	}

	/**
	 * @return Timestamp.
	 */
	public long getTimestamp() {
		return ts;
	}

	/**
	 * @return Metric id.
	 */
	public long getId() {
		return id;
	}

	/**
	 * @return Metric name.
	 */
	public String getName() {
		return name;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Metric metric = (Metric)o;
		return ts == metric.ts &&
				id == metric.id &&
				Objects.equals(name, metric.name);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(ts, id, name);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return S.toString(Metric.class, this);
	}
}
