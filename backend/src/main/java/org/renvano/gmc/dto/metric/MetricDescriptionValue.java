package org.renvano.gmc.dto.metric;

import com.querydsl.core.annotations.QueryEntity;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.control.agent.dto.metric.MetricType;
import org.springframework.util.Assert;

/**
 * Payload DTO for {@link MetricDescription}.
 *
 * Metric name represented with 10 tiers. I.e. the name "FirstTier.MiddleTier.LastTier" must be:
 * <ul>
 *     <li>tier1="FirstTier";</li>
 *     <li>tier2="MiddleTier";</li>
 *     <li>tier3="LastTier";</li>
 *     <li>All other tiers are null.</li>
 * </ul>
 */
@QueryEntity
public class MetricDescriptionValue {
    /** Cluster id. */
    private UUID clusterId;

    /** Metric id. */
    private long metricId;

    /** First tier of metric name (required). */
    private String tier1;

    /** Second tier of metric name. */
    private String tier2;

    /** Third tier of metric name. */
    private String tier3;

    /** Fourth tier of metric name. */
    private String tier4;

    /** Fifth tier of metric name. */
    private String tier5;

    /** Sixth tier of metric name. */
    private String tier6;

    /** Seventh tier of metric name. */
    private String tier7;

    /** Eighth tier of metric name. */
    private String tier8;

    /** Ninth tier of metric name. */
    private String tier9;

    /** Tenth tier of metric name. */
    private String tier10;

    /** */
    private MetricType metricType;

    /** */
    private boolean nodeMetric;

    /** */
    private String desc;

    /**
     *
     */
    public MetricDescriptionValue() {
    }

    /**
     * @param desc Metric description.
     */
    public MetricDescriptionValue(MetricDescription desc) {
        clusterId = desc.getClusterId();
        metricId = desc.getMetricId();
        metricType = desc.getMetricType();
        nodeMetric = desc.isNodeMetric();
        this.desc = desc.getDescription();

        List<String> tiers = desc.getTiers();

        Assert.isTrue(!tiers.isEmpty(), "Metric name tiers not be empty.");

        tier1 = tiers.get(0);

        if (tiers.size() < 2)
            return;
        tier2 = tiers.get(1);

        if (tiers.size() < 3)
            return;
        tier3 = tiers.get(2);

        if (tiers.size() < 4)
            return;
        tier4 = tiers.get(3);

        if (tiers.size() < 5)
            return;
        tier5 = tiers.get(4);

        if (tiers.size() < 6)
            return;
        tier6 = tiers.get(5);

        if (tiers.size() < 7)
            return;
        tier7 = tiers.get(6);

        if (tiers.size() < 8)
            return;
        tier8 = tiers.get(7);

        if (tiers.size() < 9)
            return;
        tier9 = tiers.get(8);

        if (tiers.size() < 10)
            return;
        tier10 = tiers.get(9);
    }

    /**
     * @return Cluster id.
     */
    public UUID getClusterId() {
        return clusterId;
    }

    /**
     * @param clusterId Cluster id.
     * @return This instance.
     */
    public MetricDescriptionValue setClusterId(UUID clusterId) {
        this.clusterId = clusterId;

        return this;
    }

    /**
     * @return Metric id.
     */
    public long getMetricId() {
        return metricId;
    }

    /**
     * @param metricId Metric id.
     * @return This instance.
     */
    public MetricDescriptionValue setMetricId(long metricId) {
        this.metricId = metricId;

        return this;
    }

    /**
     * @return Tier 1.
     */
    public String getTier1() {
        return tier1;
    }

    /**
     * @param tier1 Tier 1.
     * @return This instance.
     */
    public MetricDescriptionValue setTier1(String tier1) {
        this.tier1 = tier1;

        return this;
    }

    /**
     * @return Tier 2.
     */
    public String getTier2() {
        return tier2;
    }

    /**
     * @param tier2 Tier 2.
     * @return This instance.
     */
    public MetricDescriptionValue setTier2(String tier2) {
        this.tier2 = tier2;

        return this;
    }

    /**
     * @return Tier 3.
     */
    public String getTier3() {
        return tier3;
    }

    /**
     * @param tier3 Tier 3.
     * @return This instance.
     */
    public MetricDescriptionValue setTier3(String tier3) {
        this.tier3 = tier3;

        return this;
    }

    /**
     * @return Tier 4.
     */
    public String getTier4() {
        return tier4;
    }

    /**
     * @param tier4 Tier 4.
     * @return This instance.
     */
    public MetricDescriptionValue setTier4(String tier4) {
        this.tier4 = tier4;

        return this;
    }

    /**
     * @return Tier 5.
     */
    public String getTier5() {
        return tier5;
    }

    /**
     * @param tier5 Tier 5.
     * @return This instance.
     */
    public MetricDescriptionValue setTier5(String tier5) {
        this.tier5 = tier5;

        return this;
    }

    /**
     * @return Tier 6.
     */
    public String getTier6() {
        return tier6;
    }

    /**
     * @param tier6 Tier 6.
     * @return This instance.
     */
    public MetricDescriptionValue setTier6(String tier6) {
        this.tier6 = tier6;

        return this;
    }

    /**
     * @return Tier 7.
     */
    public String getTier7() {
        return tier7;
    }

    /**
     * @param tier7 Tier 7.
     * @return This instance.
     */
    public MetricDescriptionValue setTier7(String tier7) {
        this.tier7 = tier7;

        return this;
    }

    /**
     * @return Tier 8.
     */
    public String getTier8() {
        return tier8;
    }

    /**
     * @param tier8 Tier 8.
     * @return This instance.
     */
    public MetricDescriptionValue setTier8(String tier8) {
        this.tier8 = tier8;

        return this;
    }

    /**
     * @return Tier 9.
     */
    public String getTier9() {
        return tier9;
    }

    /**
     * @param tier9 Tier 9.
     * @return This instance.
     */
    public MetricDescriptionValue setTier9(String tier9) {
        this.tier9 = tier9;

        return this;
    }

    /**
     * @return Tier 10.
     */
    public String getTier10() {
        return tier10;
    }

    /**
     * @param tier10 Tier 10.
     * @return This instance.
     */
    public MetricDescriptionValue setTier10(String tier10) {
        this.tier10 = tier10;

        return this;
    }

    /**
     * @return Metric type.
     */
    public MetricType getMetricType() {
        return metricType;
    }

    /**
     * @param metricType Metric type.
     * @return This instance.
     */
    public MetricDescriptionValue setMetricType(MetricType metricType) {
        this.metricType = metricType;

        return this;
    }

    /**
     * @return Node metric flag.
     */
    public boolean isNodeMetric() {
        return nodeMetric;
    }

    /**
     * @param nodeMetric Node metric.
     * @return This instance.
     */
    public MetricDescriptionValue setNodeMetric(boolean nodeMetric) {
        this.nodeMetric = nodeMetric;

        return this;
    }

    /**
     * @return Description.
     */
    public String getDescription() {
        return desc;
    }

    /**
     * @param desc Description.
     * @return This instance.
     */
    public MetricDescriptionValue setDescription(String desc) {
        this.desc = desc;

        return this;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MetricDescriptionValue val = (MetricDescriptionValue)o;
        return metricId == val.metricId &&
                nodeMetric == val.nodeMetric &&
                Objects.equals(clusterId, val.clusterId) &&
                Objects.equals(tier1, val.tier1) &&
                Objects.equals(tier2, val.tier2) &&
                Objects.equals(tier3, val.tier3) &&
                Objects.equals(tier4, val.tier4) &&
                Objects.equals(tier5, val.tier5) &&
                Objects.equals(tier6, val.tier6) &&
                Objects.equals(tier7, val.tier7) &&
                Objects.equals(tier8, val.tier8) &&
                Objects.equals(tier9, val.tier9) &&
                Objects.equals(tier10, val.tier10) &&
                metricType == val.metricType &&
                Objects.equals(desc, val.desc);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Objects.hash(clusterId, metricId, tier1, tier2, tier3, tier4, tier5, tier6, tier7, tier8,
                tier9, tier10, metricType, nodeMetric, desc);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return S.toString(MetricDescriptionValue.class, this);
    }
}
