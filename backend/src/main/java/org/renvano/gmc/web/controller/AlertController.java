package org.renvano.gmc.web.controller;

import com.querydsl.core.types.Predicate;

import jakarta.validation.Valid;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.renvano.gmc.dto.alert.Alert;
import org.renvano.gmc.dto.alert.AlertEvent;
import org.renvano.gmc.services.alert.AlertService;
import org.renvano.gmc.utils.CollectionUtils;
import org.renvano.gmc.web.mapper.AlertMapper;
import org.renvano.gmc.web.model.alert.AlertEventResponse;
import org.renvano.gmc.web.model.alert.AlertRequest;
import org.renvano.gmc.web.model.alert.AlertResponse;
import org.renvano.gmc.web.model.alert.AlertUpdateRequest;
import org.renvano.gmc.web.security.IsClusterAttached;
import org.springdoc.core.annotations.ParameterObject;
import org.springframework.data.domain.Pageable;
import org.springframework.data.querydsl.binding.QuerydslPredicate;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.simp.annotation.SubscribeMapping;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Alert controller.
 */
@Validated
@RestController
@RequestMapping(value = "/api/v1")
public class AlertController {
    /** Alert service. */
    private final AlertService alertSrvc;

    /**
     * @param alertSrvc Alert service.
     */
    public AlertController(AlertService alertSrvc) {
        this.alertSrvc = alertSrvc;
    }

    /**
     * @param clusterId Cluster id.
     * @return Alerts.
     */
    @SubscribeMapping("/cluster/alerts/{clusterId}")
    public Collection<AlertResponse> alerts(@DestinationVariable("clusterId") UUID clusterId) {
        Collection<Alert> alerts = alertSrvc.findAlerts(clusterId);

        return CollectionUtils.mapToList(alerts, AlertMapper::toAlertResponse);
    }

    /**
     * @param clusterId Cluster id.
     * @param alertId Alert id.
     * @param req Alert request.
     */
    @IsClusterAttached
    @PatchMapping(value = "/clusters/{clusterId}/alerts/{alertId}")
    public void update(
        @PathVariable("clusterId") UUID clusterId,
        @PathVariable("alertId") UUID alertId,
        @RequestBody @Valid AlertUpdateRequest req) {
        requireClusterAlert(clusterId, alertId);

        alertSrvc.updateAlert(alertId, AlertMapper.updateAlert(req));
    }

    /**
     * @param clusterId Cluster id.
     * @param alertId Alert id.
     * @return Alert.
     */
    @IsClusterAttached
    @GetMapping(value = "/clusters/{clusterId}/alerts/{alertId}")
    public AlertResponse alert(
        @PathVariable("clusterId") UUID clusterId,
        @PathVariable("alertId") UUID alertId
    ) {
        requireClusterAlert(clusterId, alertId);

        return AlertMapper.toAlertResponse(alertSrvc.findAlert(alertId));
    }

    /**
     * Ensures that the alert with the given id is registered for the given cluster.
     *
     * @param clusterId Cluster id.
     * @param alertId Alert id.
     */
    private void requireClusterAlert(UUID clusterId, UUID alertId) {
        boolean found = alertSrvc.findAlerts(clusterId).stream()
            .anyMatch(a -> alertId.equals(a.getId()));

        if (!found)
            throw new IllegalArgumentException("Alert not found: " + alertId);
    }

    /**
     * @param clusterId Cluster id.
     * @param reqs Alert requests.
     */
    @IsClusterAttached
    @PutMapping(value = "/clusters/{clusterId}/alerts")
    public void create(
        @PathVariable("clusterId") UUID clusterId,
        @RequestBody @Valid List<AlertRequest> reqs
    ) {
        for (AlertRequest req : reqs)
            alertSrvc.createAlert(AlertMapper.from(clusterId, req));
    }

    /**
     * @param clusterId Cluster id.
     * @param alertId Alert id.
     */
    @IsClusterAttached
    @DeleteMapping(value = "/clusters/{clusterId}/alerts/{alertId}")
    public void delete(
        @PathVariable("clusterId") UUID clusterId,
        @PathVariable("alertId") UUID alertId
    ) {
        delete(clusterId, Collections.singletonList(alertId), false);
    }

    /**
     * @param clusterId Cluster id.
     * @param alertIds Alert ids.
     * @param all Delete all alerts flag.
     */
    @IsClusterAttached
    @DeleteMapping(value = "/clusters/{clusterId}/alerts")
    public void delete(
        @PathVariable("clusterId") UUID clusterId,
        @RequestBody(required = false) List<UUID> alertIds,
        @RequestParam(required = false) boolean all
    ) {
        if (all)
            alertIds = CollectionUtils.mapToList(alertSrvc.findAlerts(clusterId), Alert::getId);

        alertSrvc.deleteAlerts(clusterId, alertIds);
    }

    /**
     * @param clusterId Cluster id.
     * @param predicate Querydsl predicate.
     * @param pageable Pagination info.
     * @return Alert events.
     */
    @IsClusterAttached
    @GetMapping(value = "/clusters/{clusterId}/alerts/events")
    public Collection<AlertEventResponse> events(
        @PathVariable("clusterId") UUID clusterId,
        @QuerydslPredicate(root = AlertEvent.class) Predicate predicate,
        @ParameterObject Pageable pageable
    ) {
        Collection<AlertEvent> events = alertSrvc.findEvents(clusterId, predicate, pageable);

        return CollectionUtils.mapToList(events, AlertMapper::toAlertEventResponse);
    }

    /**
     * @param clusterId Cluster id.
     * @param evtId Event id.
     * @return Alert event.
     */
    @IsClusterAttached
    @GetMapping(value = "/clusters/{clusterId}/alerts/events/{eventId}")
    public AlertEventResponse event(
        @PathVariable("clusterId") UUID clusterId,
        @PathVariable("eventId") UUID evtId
    ) {
        return AlertMapper.toAlertEventResponse(alertSrvc.findEvent(clusterId, evtId));
    }

    /**
     * @param clusterId Cluster id.
     * @param evtIds Event ids.
     */
    @IsClusterAttached
    @DeleteMapping(value = "/clusters/{clusterId}/alerts/events/{eventIds}")
    public void deleteEvents(
        @PathVariable("clusterId") UUID clusterId,
        @PathVariable("eventIds") List<UUID> evtIds
    ) {
        alertSrvc.deleteEvents(clusterId, evtIds);
    }
}
