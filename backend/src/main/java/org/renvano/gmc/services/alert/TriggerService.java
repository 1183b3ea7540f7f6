/*
 * Checks incoming cluster metrics against the alerts configured for that cluster and turns state
 * changes into alert events. A trigger context is kept in the repository for each alert, metric
 * and node, and it stores the current state and the time of the last change. processMetrics fans
 * out over the alerts. collectAlertEvents picks the matching metrics and nodes.
 * getNewStateForContext loads or creates the context, asks state() for a transition, saves the
 * context and hides some transitions. Alert configuration events clear the stored contexts, so
 * later evaluation starts from fresh contexts.
 */
package org.renvano.gmc.services.alert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.dto.alert.Alert;
import org.renvano.gmc.dto.alert.AlertEvent;
import org.renvano.gmc.dto.alert.TriggerContext;
import org.renvano.gmc.dto.alert.TriggerContextId;
import org.renvano.gmc.dto.alert.TriggerState;
import org.renvano.gmc.dto.metric.HistogramMetric;
import org.renvano.gmc.dto.metric.Metric;
import org.renvano.gmc.dto.metric.OfflineClusterMetric;
import org.renvano.gmc.dto.metric.SimpleMetric;
import org.renvano.gmc.event.AlertConfigurationEventType;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.metric.service.MetricLookup;
import org.renvano.gmc.repositories.TriggerContextRepository;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import static org.renvano.gmc.common.Utils.matchMetricTemplate;
import static org.renvano.gmc.dto.alert.TriggerState.ALERTING;
import static org.renvano.gmc.dto.alert.TriggerState.GOOD;
import static org.renvano.gmc.dto.alert.TriggerState.NO_DATA;
import static org.renvano.gmc.dto.alert.TriggerState.PENDING;
import static org.renvano.gmc.dto.alert.TriggerState.UNDEFINED_STATE;
import static org.renvano.gmc.utils.CollectionUtils.fromNullableCollection;
import static org.renvano.gmc.utils.CollectionUtils.mapToList;
import static org.renvano.gmc.utils.MetricUtils.encodeConsistentId;

/**
 * Alert trigger service
 */
@Service
@RequiredArgsConstructor
public class TriggerService {
    /** Repository for {@link TriggerContext} */
    private final TriggerContextRepository repo;

    /** Service for alert manipulation */
    private final AlertService alertSrvc;

    /** Metric lookup service */
    private final MetricLookup metricLookup;

    /**
     * Contexts are dropped when the alert is deleted, or when it is updated and reports zero
     * active events, so the next metric starts from a new context. Other event types are ignored.
     */
    @EventListener
    public void onAlertConfigurationEvent(Event<Alert> evt) {
        Alert cfg = evt.getSource();

        if (evt.getType() == AlertConfigurationEventType.ALERT_DELETED)
            deleteTrigger(cfg);
        else if (evt.getType() == AlertConfigurationEventType.ALERT_CONFIGURATION_UPDATED && cfg.getActiveEvents() == 0)
            deleteContexts(cfg.getId());
    }

    /**
     * Handle node metrics. Generate events if needed and save them.
     *
     * @param clusterId Cluster id.
     * @param clusterTag Cluster tag.
     * @param metrics Nodes metrics.
     */
    public void processMetrics(UUID clusterId, String clusterTag, Collection<Metric> metrics) {
        // Events from every alert found for the cluster are flattened into one list, so they are
        // saved in a single batch.
        List<AlertEvent> evts = fromNullableCollection(alertSrvc.findAlerts(clusterId))
            .flatMap(alert -> collectAlertEvents(clusterId, clusterTag, metrics, alert).stream())
            .collect(Collectors.toList());

        // Nothing is saved when no alert produced an event.
        if (F.isEmpty(evts))
            return;

        alertSrvc.saveEvents(evts);
    }

    /**
     * This method determines current correct state as well as transition state by either metric change
     * or if context was not changed for some time.
     *
     * @param alert target alert object
     * @param metric received metric per node
     * @param val value that this metric is reflecting
     * @param consistentId consistent id
     * @return Null if no state change has to be reported, or new state
     */
    protected TriggerState getNewStateForContext(Alert alert, Metric metric, Number val, String consistentId) {
        // The metric timestamp, not wall-clock time, is the clock for the new context and for
        // every grace and auto-close comparison.
        final long ts = metric.getTimestamp();
        TriggerContextId id = new TriggerContextId(alert.getId(), metric.getId(), consistentId);

        TriggerContext ctx = repo.findById(id)
            .orElseGet(() -> new TriggerContext(id, ts));

        final TriggerState currState = ctx.state();
        // For example, with lastChanged 1000 and a grace period of 500, graceEnd is 1500. A null
        // auto-close period counts as 0, so autoCloseBegin equals lastChanged and recovery can be
        // reported at once.
        final long graceEnd = ctx.lastChanged() + alert.getGracePeriod();
        final long autoCloseBegin = ctx.lastChanged() + Objects.requireNonNullElse(alert.getAutoClosePeriod(), 0L);

        // Offline-cluster metrics and alerts with zero grace go straight to ALERTING without
        // passing through PENDING.
        boolean immediate = metric instanceof OfflineClusterMetric || alert.getGracePeriod() == 0L;
        TriggerState newState = state(currState, ts, graceEnd, autoCloseBegin, alert.isInvalid(val), immediate);

        // lastChanged moves only on a transition, so the grace period is measured from when
        // PENDING was entered, not from the latest sample.
        if (newState != null) {
            ctx.state(newState);
            ctx.lastChanged(ts);
        }

        // The context is saved even without a transition, so a newly created context persists for
        // the next sample.
        repo.save(id, ctx);

        // Since && binds tighter than ||, this hides every PENDING result, plus a GOOD that
        // follows NO_DATA or PENDING. A value that recovers before its grace period ends therefore
        // produces no event at all.
        if (EnumSet.of(NO_DATA, PENDING).contains(currState) && newState == GOOD || newState == PENDING)
            return null;

        return newState;
    }

    /**
     * Delete all trigger contexts for given alert id
     *
     * @param alertId alert id to delete contexts for
     */
    protected void deleteContexts(UUID alertId) {
        // Contexts are looked up by alert first, and then deleted by their ids.
        List<TriggerContext> contexts = repo.findByAlertId(alertId);
        repo.deleteAllById(mapToList(contexts, TriggerContext::id));
    }

    /**
     * @return Event message depending on current trigger state
     */
    private String eventMessage(Metric m, Alert a, TriggerState state) {
        // Only GOOD and ALERTING get descriptive text. Every other state falls through to a
        // generic tagged message.
        switch (state) {
            case GOOD:
                return String.format("Alert \"%s\" is back to normal: \"%s\" metric is no longer %s %s", a.getTag(),
                    m.getName(), a.getConditionType().conditionInExpression(), a.getThresholdValue());
            case ALERTING:
                String msg = String.format("\"%s\" metric was %s %s", m.getName(),
                        a.getConditionType().conditionInExpression(), a.getThresholdValue());
                // The duration suffix is left out when no grace period applied, which matches the
                // immediate case in getNewStateForContext.
                if (m instanceof OfflineClusterMetric || a.getGracePeriod() <= 0)
                    return msg;

                return msg + String.format(" for %s ms", a.getGracePeriod());
            default:
                return "[" + state + "] " + a.getTag() + " alert ";
        }
    }

    private Collection<AlertEvent> collectAlertEvents(UUID clusterId, String clusterTag, Collection<Metric> metrics, Alert alert) {
        List<AlertEvent> evts = new ArrayList<>();
        // The matcher is built from the alert's encoded consistent id and limits which nodes'
        // values are evaluated.
        Predicate<String> matcher = metricLookup.matcher(clusterId, encodeConsistentId(alert.getConsistentId()));

        for (Metric metric : metrics) {
            // Histograms are skipped before the cast below.
            if (metric instanceof HistogramMetric)
                continue;

            if (matchMetricTemplate(metric.getName(), alert.getTemplate())) {
                // Values map each node's consistent id to its reading, and each reading keeps its
                // own context.
                SimpleMetric simpleMetric = (SimpleMetric)metric;
                simpleMetric.getValues()
                    .forEach((consistentId, val) -> {
                        if (!matcher.test(consistentId))
                            return;

                        // A null state means nothing to report for this node.
                        TriggerState state = getNewStateForContext(alert, metric, val, consistentId);
                        if (state == null)
                            return;

                        evts.add(new AlertEvent()
                            .setId(UUID.randomUUID())
                            .setClusterId(clusterId)
                            .setClusterTag(clusterTag)
                            .setAlertId(alert.getId()).setState(state)
                            .setTimestamp(metric.getTimestamp())
                            .setConsistentId(consistentId)
                            .setMessage(eventMessage(metric, alert, state))
                        );
                    });
            }
        }
        return evts;
    }

    /**
     * @return Modified state depending on value presence, current state, last change and grace period conditions
     */
    private TriggerState state(TriggerState state, long ts, long graceEnd, long autoCloseBegin, boolean invalid, boolean immediate) {
        // An invalid value moves the state GOOD or NO_DATA → PENDING, and then PENDING → ALERTING
        // once ts reaches graceEnd. For example, with PENDING since 1000 and a grace of 500, ts
        // 1600 gives ALERTING. A context that is already alerting stays unchanged.
        if (invalid) {
            if (state == ALERTING)
                return null;

            // In the immediate case any state except ALERTING jumps straight to alerting.
            if (immediate || ts >= graceEnd && state != GOOD && state != NO_DATA)
                return ALERTING;

            if (state == GOOD || state == NO_DATA)
                return PENDING;
        }
        else {
            // A valid value closes an alert only after the auto-close point. States in
            // UNDEFINED_STATE become GOOD at once, and PENDING or GOOD stay unchanged.
            if (state == ALERTING && ts >= autoCloseBegin)
                return GOOD;
            else if (UNDEFINED_STATE.contains(state))
                return GOOD;
        }

        return null;
    }

    /**
     * Cleanup all trigger contexts of the given alert
     *
     * @param cfg alert to delete context for
     */
    private void deleteTrigger(Alert cfg) {
        // Contexts are keyed by alert id, so removing them is enough to reset the trigger.
        deleteContexts(cfg.getId());
    }
}
