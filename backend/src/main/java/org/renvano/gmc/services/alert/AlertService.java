/*
 * Manages a cluster's alerts and alert events, storing alerts in one repository and events in
 * another. Creating, updating or deleting alerts, and saving events that change alert statistics,
 * each publish an application event and then push the cluster's full alert list to a STOMP topic,
 * so subscribers always get a snapshot rather than a delta. Event lookups and deletions are
 * limited to the given cluster ID. When a cluster is revoked, all of its alerts go through the
 * same delete path.
 */
package org.renvano.gmc.services.alert;

import com.querydsl.core.types.Predicate;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.internal.util.typedef.internal.U;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.alert.Alert;
import org.renvano.gmc.dto.alert.AlertEvent;
import org.renvano.gmc.dto.alert.QAlertEvent;
import org.renvano.gmc.dto.alert.TriggerState;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.event.EventPublisher;
import org.renvano.gmc.repositories.AlertEventRepository;
import org.renvano.gmc.repositories.AlertRepository;
import org.renvano.gmc.service.ClusterResourceCleaner;
import org.renvano.gmc.utils.CollectionUtils;
import org.renvano.gmc.web.mapper.AlertMapper;
import org.renvano.gmc.web.model.alert.AlertResponse;
import org.springframework.data.domain.Pageable;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

import static org.renvano.gmc.common.StompDestinationPatterns.withTopicPrefix;
import static org.renvano.gmc.event.AlertConfigurationEventType.ALERT_CONFIGURATION_UPDATED;
import static org.renvano.gmc.event.AlertConfigurationEventType.ALERT_CREATED;
import static org.renvano.gmc.event.AlertConfigurationEventType.ALERT_DELETED;
import static org.renvano.gmc.event.AlertConfigurationEventType.ALERT_STATISTICS_UPDATED;
import static org.renvano.gmc.event.AlertEventType.ALERT_EVENT_TRIGGERED;
import static org.renvano.gmc.messages.GmcMessageSource.message;
import static org.renvano.gmc.utils.CollectionUtils.mapToList;

@Service
@RequiredArgsConstructor
@Slf4j
public class AlertService implements ClusterResourceCleaner {
    /**
     * Only these two states change alert statistics in saveEvents; events in any other state are
     * stored, logged and published but leave the alert untouched.
     */
    private static final EnumSet<TriggerState> TRIGGER_STATES = EnumSet.of(TriggerState.GOOD, TriggerState.ALERTING);

    /** */
    protected final EventPublisher evtPublisher;

    /** */
    private final SimpMessagingTemplate messagingTemplate;

    /** */
    private final AlertRepository alertRepo;

    /** */
    private final AlertEventRepository eventsRepo;

    /**
     * @param clusterId Cluster ID to find alerts.
     */
    public Collection<Alert> findAlerts(UUID clusterId) {
        return alertRepo.findByClusterId(clusterId);
    }

    /**
     * @param alertId Alert ID to find alert.
     * @return Alert.
     */
    public Alert findAlert(UUID alertId) {
        // Throws EntityNotFoundException with a localized message when no alert has this ID.
        return alertRepo.findById(alertId)
            .orElseThrow(() -> new EntityNotFoundException(message("err.alert-not-found-by-id", alertId)));
    }

    /**
     * @param alert Alert.
     */
    public void createAlert(Alert alert) {
        alertRepo.save(alert);

        evtPublisher.publish(new Event<>(ALERT_CREATED, alert));

        // Runs after the save, so the pushed list already contains the new alert.
        sendAlerts(alert.getClusterId());
    }

    /**
     * @param alertId Alert id.
     * @param updateFunc Update function.
     */
    public void updateAlert(UUID alertId, Function<Alert, Alert> updateFunc) {
        // Fails through alertRepo.update with the alert-not-found message when the ID is unknown,
        // so nothing is published or pushed in that case.
        Alert alert = replaceAlert(alertId, updateFunc);

        evtPublisher.publish(new Event<>(ALERT_CONFIGURATION_UPDATED, alert));

        sendAlerts(alert.getClusterId());
    }

    /**
     * @param clusterId Cluster ID.
     * @param alertIds Alert ids.
     */
    public void deleteAlerts(UUID clusterId, Collection<UUID> alertIds) {
        // A null or empty collection is rejected, so callers with possibly empty input must check
        // first, as onClusterRevoked does.
        if (F.isEmpty(alertIds))
            throw new IllegalArgumentException(message("err.alert-ids-are-empty"));

        // Each alert's events are removed before the alert itself, and one ALERT_DELETED event is
        // published per alert, but the topic push happens once after the whole loop.
        for (UUID alertId : alertIds) {
            // Clean alert events.
            eventsRepo.deleteAllByAlertId(alertId);

            Alert alert = alertRepo.deleteAndGetById(alertId);

            evtPublisher.publish(new Event<>(ALERT_DELETED, alert));
        }

        sendAlerts(clusterId);
    }

    /**
     * @param events Alert events.
     */
    public void saveEvents(Collection<AlertEvent> events) {
        eventsRepo.saveAll(events);

        Map<UUID, Alert> updatedAlerts = U.newHashMap(events.size());

        for (AlertEvent evt : events) {
            TriggerState state = evt.getState();

            if (TRIGGER_STATES.contains(evt.getState())) {
                // The stored alert is replaced through the update function. For example, with
                // activeEvents 2 and triggerCount 5, an ALERTING event gives 3 and 6, and a GOOD
                // event gives 1 and 5.
                Alert updated = replaceAlert(evt.getAlertId(), (oldAlert) -> {
                    return oldAlert.toBuilder()
                        .activeEvents(oldAlert.getActiveEvents() + (state == TriggerState.GOOD ? -1 : 1))
                        .triggerCount(oldAlert.getTriggerCount() + (state == TriggerState.ALERTING ? 1 : 0))
                        .build();
                });

                // Keyed by alert ID, so several events for one alert leave only its latest
                // version. That alert then gets a single ALERT_STATISTICS_UPDATED event and a
                // single push below.
                updatedAlerts.put(updated.getId(), updated);
            }

            log.info(
                "Triggered event by alert [alertId={}, clusterId={}, clusterTag={}, consistentId={}, timestamp={}, " +
                    "state={}, message={}]",
                evt.getAlertId(),
                evt.getClusterId(),
                evt.getClusterTag(),
                evt.getConsistentId(),
                evt.getTimestamp(),
                evt.getState(),
                evt.getMessage()
            );

            // Published for every saved event, whatever its state.
            evtPublisher.publish(new Event<>(ALERT_EVENT_TRIGGERED, evt));
            }

        for (Alert alert : updatedAlerts.values())
            evtPublisher.publish(new Event<>(ALERT_STATISTICS_UPDATED, alert));

        // Send the updated alert statistics to every affected cluster.
        CollectionUtils.mapToSet(updatedAlerts.values(), Alert::getClusterId).forEach(this::sendAlerts);
    }

    /**
     * @param clusterId Cluster ID.
     * @param predicate Predicate.
     * @param pageable Page.
     */
    public Collection<AlertEvent> findEvents(UUID clusterId, Predicate predicate, Pageable pageable) {
        // The caller's predicate is ANDed with a cluster filter, so a query can never return
        // events from another cluster.
        predicate = QAlertEvent.alertEvent.clusterId.eq(clusterId).and(predicate);

        return eventsRepo.findAll(predicate, pageable).getContent();
    }

    /**
     * @param clusterId Cluster id.
     * @param evtId Event id.
     */
    public AlertEvent findEvent(UUID clusterId, UUID evtId) {
        // An unknown ID and an event that belongs to another cluster both end in a bare
        // IllegalArgumentException.
        return eventsRepo.findByIdAndClusterId(evtId, clusterId).orElseThrow(IllegalArgumentException::new);
    }

    /**
     * @param clusterId ClusterId.
     * @param evtIds Events ids.
     */
    public void deleteEvents(UUID clusterId, List<UUID> evtIds) {
        Iterable<AlertEvent> evts = eventsRepo.findAllById(evtIds);

        // IDs of events from other clusters are silently dropped, and IDs with no stored event are
        // not returned by findAllById, so only this cluster's existing events are deleted.
        List<UUID> idsToDelete = StreamSupport.stream(evts.spliterator(), false)
            .filter((evt) -> evt.getClusterId().equals(clusterId))
            .map(AlertEvent::getId)
            .collect(Collectors.toList());

        eventsRepo.deleteAllById(idsToDelete);
    }

    /**
     * @return Replaced alert.
     */
    private Alert replaceAlert(UUID alertId, Function<Alert, Alert> updateFunc) {
        return alertRepo.update(alertId, updateFunc, message("err.alert-not-found-by-id", alertId));
    }

    /**
     * @param clusterId Cluster ID.
     */
    private void sendAlerts(UUID clusterId) {
        List<AlertResponse> alerts = mapToList(findAlerts(clusterId), AlertMapper::toAlertResponse);

        // The topic path is built from the cluster ID, so each cluster's subscribers receive only
        // their own alert list.
        messagingTemplate.convertAndSend(withTopicPrefix("/cluster/alerts/{clusterId}", clusterId), alerts);
    }

    /** {@inheritDoc} */
    @Override public void onClusterRevoked(UUID clusterId) {
        List<UUID> alertIds = mapToList(findAlerts(clusterId), Alert::getId);

        // The check avoids the IllegalArgumentException that deleteAlerts throws for an empty list
        // when the cluster has no alerts.
        if (!alertIds.isEmpty())
            deleteAlerts(clusterId, alertIds);
    }
}
