package org.renvano.gmc.dto.metric;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.control.agent.dto.metric.MetricType;
import org.renvano.gmc.common.Utils;
import org.springframework.util.Assert;

public class MetricDescription {
	/** Cluster id. */
	private final UUID clusterId;
	/** Metric name tiers. */
	private final List<String> tiers;
	/** Metric id. */
	private final long metricId;
	/** Metric type. */
	private final MetricType metricType;
	/** Metric description (optional). */
	private final String desc;
	/** Node metric flag. */
	private final boolean nodeMetric;

	/**
	 * @param clusterId Cluster id.
	 * @param metricName Metric name.
	 * @param metricType Metric type.
	 * @param nodeMetric Node metric.
	 * @param desc Optional metric description.
	 */
	public MetricDescription(UUID clusterId, String metricName, MetricType metricType, boolean nodeMetric, String desc) {
		this.clusterId = clusterId;
		tiers = Utils.splitToTiers(metricName);
		metricId = Utils.metricId(metricName);
		this.metricType = metricType;
		this.nodeMetric = nodeMetric;
		this.desc = desc;
	}

	/**
	 * @param clusterId Cluster id.
	 * @param metricName Metric name.
	 * @param metricType Metric type.
	 * @param nodeMetric Node metric.
	 */
	public MetricDescription(UUID clusterId, String metricName, MetricType metricType, boolean nodeMetric) {
		this(clusterId, metricName, metricType, nodeMetric, null);
	}

	/**
	 * @param val Metric description value DTO.
	 */
	public MetricDescription(MetricDescriptionValue val) {
		Assert.isTrue(!F.isEmpty(val.getTier1()), "Description must have a metric name.");

		clusterId = val.getClusterId();
		tiers = new ArrayList<>();
		metricId = val.getMetricId();
		metricType = val.getMetricType();
		desc = val.getDescription();
		nodeMetric = val.isNodeMetric();

		tiers.add(val.getTier1());

		if (F.isEmpty(val.getTier2()))
			return;
		tiers.add(val.getTier2());

		if (F.isEmpty(val.getTier3()))
			return;
		tiers.add(val.getTier3());

		if (F.isEmpty(val.getTier4()))
			return;
		tiers.add(val.getTier4());

		if (F.isEmpty(val.getTier5()))
			return;
		tiers.add(val.getTier5());

		if (F.isEmpty(val.getTier6()))
			return;
		tiers.add(val.getTier6());

		if (F.isEmpty(val.getTier7()))
			return;
		tiers.add(val.getTier7());

		if (F.isEmpty(val.getTier8()))
			return;
		tiers.add(val.getTier8());

		if (F.isEmpty(val.getTier9()))
			return;
		tiers.add(val.getTier9());

		if (F.isEmpty(val.getTier10()))
			return;
		tiers.add(val.getTier10());
	}

	/** @return Cluster id. */
	public UUID getClusterId() {
		return clusterId;
	}

	/** @return Metric id. */
	public long getMetricId() {
		return metricId;
	}

	/** @return Metric type. */
	public MetricType getMetricType() {
		return metricType;
	}

	/** @return Node metric flag. */
	public boolean isNodeMetric() {
		return nodeMetric;
	}

	/** @return Metric description. */
	public String getDescription() {
		return desc;
	}

	/** @return Metric name. */
	public String getMetricName() {
		return String.join(".", tiers);
	}

	/** @return Unmodifiable list of metric name tiers. */
	@JsonIgnore
	public List<String> getTiers() {
		return Collections.unmodifiableList(tiers);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		MetricDescription that = (MetricDescription)o;
		return metricId == that.metricId &&
				nodeMetric == that.nodeMetric &&
				Objects.equals(clusterId, that.clusterId) &&
				Objects.equals(tiers, that.tiers) &&
				metricType == that.metricType &&
				Objects.equals(desc, that.desc);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(clusterId, tiers, metricId, metricType, desc, nodeMetric);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return S.toString(MetricDescription.class, this);
	}
}
