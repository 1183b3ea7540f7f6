/*
 * Keeps a list of predefined alert templates read as JSON from a configurable resource. The list
 * is loaded once at bean initialization and then re-read on a fixed delay, but only when the
 * file's last-modified time has moved past the stored one. When a cluster is attached, one alert
 * is created through AlertService for each template whose editions contain that cluster's edition.
 * The volatile template list is replaced as a whole on reload, so the event listener iterates over
 * one consistent list.
 */
package org.renvano.gmc.services.alert;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.annotation.MaxInputSize;
import org.renvano.gmc.dto.alert.Alert;
import org.renvano.gmc.dto.alert.ConditionType;
import org.renvano.gmc.dto.cluster.ClusterAccountDto;
import org.renvano.gmc.event.ClusterEventType;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.event.EventType;
import org.renvano.gmc.service.ClusterService;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class PredefinedAlertTemplates implements InitializingBean {
    /** */
    @Value("${control.metric.alert-template-path:classpath:templates/alert/default.json}")
    private final Resource templatesFile;

    /** */
    private final ObjectMapper objMapper;

    /** */
    private final AlertService alertSrvc;

    /** */
    private final ClusterService clusterSrvc;

    /** */
    private volatile long lastModified;

    /** */
    private volatile List<AlertTemplate> templates = Collections.emptyList();

    /**
     * Reloads alert templates from file with period specified by
     * {@code control.metric.alert-templates.interval-millis} property.
     */
    @Scheduled(fixedDelayString = "${control.metric.alert-templates.interval-millis:10000}")
    public void reloadAlertTemplates() {
        // A missing classpath resource is skipped silently on every run, while other missing
        // resources go on to loadAlertTemplates, which logs a warning.
        if (templatesFile instanceof ClassPathResource && !templatesFile.exists())
            return;

        loadAlertTemplates();
    }

    /** {@inheritDoc} */
    @Override public void afterPropertiesSet() { reloadAlertTemplates(); }

    /**
     * Creates all templates of alerts when a new cluster is added to the account
     *
     * @param evt Cluster account event.
     */
    @EventListener
    public void onClusterEvent(Event<ClusterAccountDto> evt) {
        EventType evtType = evt.getType();

        // Other cluster event types are ignored.
        if (evtType == ClusterEventType.CLUSTER_ATTACHED) {
            UUID clusterId = evt.getSource().getClusterId();

            // Each template's editions set must contain this exact edition string for the template
            // to apply.
            String edition = clusterSrvc.findClusterInfo(clusterId).getEdition();

            // Each matching template becomes a new predefined alert with a random ID, consistentId
            // "*" and its durations converted to milliseconds. createAlert then publishes
            // ALERT_CREATED and pushes the alert list once per template.
            templates.stream().filter((t) -> t.getEditions().contains(edition))
                .forEach((t) -> alertSrvc.createAlert(Alert.builder()
                    .id(UUID.randomUUID())
                    .clusterId(clusterId)
                    .predefined(true)
                    .tag(t.getTag())
                    .enabled(t.isEnabled())
                    .template(t.getTemplate())
                    .conditionType(t.getConditionType())
                    .thresholdValue(t.getThresholdValue())
                    .consistentId("*")
                    .gracePeriod(t.getGracePeriod().toMillis())
                    .autoClosePeriod(t.getAutoClosePeriod().toMillis())
                    .build()
                ));
        }
    }

    /**
     * Loads alert templates from a file. Also saves timestamp of the last modification of the file to avoid unnecessary
     * reloads.
     *
     * @see PredefinedAlertTemplates#templatesFile
     */
    private void loadAlertTemplates() {
        try {
            if (!templatesFile.exists()) {
                log.warn("Failed to found file with predefined alert templates by path: " + templatesFile.getURI());

                return;
            }

            // lastModified starts at 0. A file stamped 1000 is loaded and 1000 is stored, and
            // later runs that still see 1000 return early until the file changes.
            long ts = templatesFile.lastModified();

            if (ts <= lastModified)
                return;

            // If parsing throws, templates keep their previous value and lastModified is not
            // advanced, so the same file is tried again on the next run.
            templates = objMapper.readValue(templatesFile.getInputStream(), new TypeReference<List<AlertTemplate>>() {
            });

            lastModified = ts;
        }
        catch (SecurityException se) {
            log.warn("Failed to determine the last-modified timestamp for alert templates");
        }
        catch (IOException e) {
            // Also catches IOException from lastModified and getURI, so a failed run only logs and
            // the scheduled reload keeps going.
            log.warn("Failed to reload predefined alert templates", e);
        }
    }

    /** */
    @Data
    @Builder(toBuilder = true)
    public static class AlertTemplate {
        /** */
        @NotEmpty
        private final Set<String> editions;

        /** */
        @NotBlank
        @MaxInputSize
        private final String tag;

        /** */
        private final boolean enabled;

        /** */
        @NotBlank
        private final String template;

        /** */
        private final ConditionType conditionType;

        /** */
        private final Number thresholdValue;

        /** */
        private final Duration gracePeriod = Duration.ZERO;

        /** */
        @Builder.Default
        private final Duration autoClosePeriod = Duration.ZERO;
    }
}
