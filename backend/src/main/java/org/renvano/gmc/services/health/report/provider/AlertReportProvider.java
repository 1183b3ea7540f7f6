/*
 * Turns a cluster's firing alerts into health reports. Each alert with active events is mapped to
 * its newest event in the ALERTING state, and that event's message becomes the name of a WARNING
 * report with no description. When no such event exists, a single GOOD report named Alerts is
 * returned instead. The provider is offered for every edition.
 */
package org.renvano.gmc.services.health.report.provider;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.dto.alert.AlertEvent;
import org.renvano.gmc.dto.alert.TriggerState;
import org.renvano.gmc.dto.health.report.HealthCondition;
import org.renvano.gmc.dto.health.report.HealthReport;
import org.renvano.gmc.repositories.AlertEventRepository;
import org.renvano.gmc.services.alert.AlertService;
import org.springframework.stereotype.Service;

/**
 * Health report provider for the alert service.
 */
@Service
@RequiredArgsConstructor
public class AlertReportProvider implements HealthReportProvider {
    public static final String ALERT_GOOD_HEALTH_REPORT_NAME = "Alerts";

    private final AlertService alertService;
    private final AlertEventRepository alertEventRepository;

    /** {@inheritDoc} */
    @Override public Collection<HealthReport> generate(UUID clusterId) {
        // An alert whose latest ALERTING event is not found is dropped, so an alert with active
        // events can still yield no report.
        List<HealthReport> alertReport = alertService.findAlerts(clusterId).stream()
            .filter(alert -> alert.getActiveEvents() > 0)
            .map(alert -> alertEventRepository.findFirstByAlertIdAndStateOrderByTimestampDesc(alert.getId(), TriggerState.ALERTING))
            .flatMap(Optional::stream)
            .map(AlertEvent::getMessage)
            .map(msg -> report(clusterId, msg, HealthCondition.WARNING, null))
            .collect(Collectors.toList());

        // The result is never empty: the GOOD fallback stands in when no warnings were built.
        return alertReport.isEmpty() ?
            Collections.singletonList(report(clusterId, ALERT_GOOD_HEALTH_REPORT_NAME, HealthCondition.GOOD, null)) :
            alertReport;
    }

    /** {@inheritDoc} */
    @Override public boolean supportsEdition(String edition) {
        return true;
    }
}
