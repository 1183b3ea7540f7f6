package org.renvano.gmc.web.mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.renvano.gmc.common.Utils;
import org.renvano.gmc.dto.alert.Alert;
import org.renvano.gmc.dto.alert.AlertEvent;
import org.renvano.gmc.web.model.alert.AlertEventResponse;
import org.renvano.gmc.web.model.alert.AlertRequest;
import org.renvano.gmc.web.model.alert.AlertResponse;
import org.renvano.gmc.web.model.alert.AlertUpdateRequest;
import org.renvano.gmc.web.model.alert.CacheMetricCondition;
import org.renvano.gmc.web.model.alert.ClusterMetricCondition;
import org.renvano.gmc.web.model.alert.MetricCondition;
import org.renvano.gmc.web.model.alert.NodeMetricCondition;

/**
 * Alerts mapper.
 */
public final class AlertMapper {
    /** Node filter of the conditions that are not bound to given nodes. */
    private static final String ALL_NODES = "*";

    /** Name prefix of the cluster (topology) metrics. */
    private static final String CLUSTER_METRIC_PREFIX = "cluster.";

    /** Name prefix of the cache metrics: {@code cache.<cache name>.<metric>}. */
    private static final String CACHE_METRIC_PREFIX = "cache.";

    /** */
    private AlertMapper() {
        // No-op.
    }

    /**
     * @param clusterId Cluster id.
     * @param req Request.
     * @return New alert.
     */
    public static Alert from(UUID clusterId, AlertRequest req) {
        return Alert.builder()
            .id(UUID.randomUUID())
            .clusterId(clusterId)
            .tag(req.getTag())
            .enabled(req.isEnabled())
            .template(template(req.getCondition()))
            .consistentId(consistentId(req.getCondition()))
            .conditionType(req.getCondition().getConditionType())
            .thresholdValue(req.getCondition().getThresholdValue())
            .gracePeriod(req.getGracePeriod())
            .autoClosePeriod(req.getAutoClosePeriod())
            .notificationChannelIds(req.getNotificationChannelIds())
            .build();
    }

    /**
     * @param req Changes.
     * @return Function applying the changes to an alert.
     */
    public static Function<Alert, Alert> updateAlert(AlertUpdateRequest req) {
        return alert -> {
            Alert.AlertBuilder b = alert.toBuilder();

            if (req.getTag() != null)
                b.tag(req.getTag());

            if (req.getEnabled() != null)
                b.enabled(req.getEnabled());

            if (req.getCondition() != null) {
                b.template(template(req.getCondition()))
                    .consistentId(consistentId(req.getCondition()))
                    .conditionType(req.getCondition().getConditionType())
                    .thresholdValue(req.getCondition().getThresholdValue());
            }

            if (req.getGracePeriod() != null)
                b.gracePeriod(req.getGracePeriod());

            if (req.getAutoClosePeriod() != null)
                b.autoClosePeriod(req.getAutoClosePeriod());

            if (req.getNotificationChannelIds() != null)
                b.notificationChannelIds(req.getNotificationChannelIds());

            return b.build();
        };
    }

    /**
     * @param alert Alert.
     * @return Response.
     */
    public static AlertResponse toAlertResponse(Alert alert) {
        List<String> tiers = new ArrayList<>(Utils.splitToTiers(alert.getTemplate()));
        MetricCondition cond;

        if (alert.getTemplate().startsWith(CLUSTER_METRIC_PREFIX))
            cond = new ClusterMetricCondition();
        // A cache condition holds its cache in the wildcard tier of the template, on all nodes.
        else if (alert.getTemplate().startsWith(CACHE_METRIC_PREFIX) && ALL_NODES.equals(alert.getConsistentId())
            && tiers.size() > 2 && !Utils.WILDCARD.equals(tiers.get(1)))
            cond = new CacheMetricCondition().setCacheId(tiers.set(1, Utils.WILDCARD));
        else
            cond = new NodeMetricCondition().setConsistentId(alert.getConsistentId());

        cond.setTemplate(String.join(Utils.TIER_SEPARATOR, tiers))
            .setConditionType(alert.getConditionType())
            .setThresholdValue(alert.getThresholdValue());

        return new AlertResponse()
            .setId(alert.getId())
            .setClusterId(alert.getClusterId())
            .setTag(alert.getTag())
            .setPredefined(alert.isPredefined())
            .setEnabled(alert.isEnabled())
            .setCondition(cond)
            .setGracePeriod(alert.getGracePeriod())
            .setAutoClosePeriod(alert.getAutoClosePeriod())
            .setNotificationChannelIds(alert.getNotificationChannelIds())
            .setActiveEvents(alert.getActiveEvents())
            .setTriggerCount(alert.getTriggerCount());
    }

    /**
     * @param evt Alert event.
     * @return Response.
     */
    public static AlertEventResponse toAlertEventResponse(AlertEvent evt) {
        return new AlertEventResponse()
            .setId(evt.getId())
            .setAlertId(evt.getAlertId())
            .setClusterId(evt.getClusterId())
            .setClusterTag(evt.getClusterTag())
            .setConsistentId(evt.getConsistentId())
            .setTimestamp(evt.getTimestamp())
            .setState(evt.getState())
            .setMessage(evt.getMessage());
    }

    /**
     * @param cond Condition.
     * @return Metric template; for a cache condition the wildcard tier is the cache.
     */
    private static String template(MetricCondition cond) {
        if (cond instanceof CacheMetricCondition cacheCond)
            return Utils.replaceWildcardIfExists(cond.getTemplate(), cacheCond.getCacheId());

        return cond.getTemplate();
    }

    /**
     * @param cond Condition.
     * @return Node consistent id for a node condition, else all nodes ({@code *}).
     */
    private static String consistentId(MetricCondition cond) {
        return cond instanceof NodeMetricCondition nodeCond ? nodeCond.getConsistentId() : ALL_NODES;
    }
}
