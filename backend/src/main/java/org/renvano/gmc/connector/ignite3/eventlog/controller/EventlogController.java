/*
 * Receives batches of Ignite 3 events posted by a cluster node, with the cluster id and node name
 * taken from request headers. Each event is first sorted into a group by its type. The cluster's
 * stored event-log configuration then drives two independent paths. When running-query tracking is
 * on, query events are mapped, validated and passed to the query event service. When a set of
 * enabled event types is present, every event whose type is in it, query events included, goes to
 * the event service along with the node name. With no stored connection, neither path runs.
 */
package org.renvano.gmc.connector.ignite3.eventlog.controller;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite3.internal.eventlog.api.Event;
import org.renvano.gmc.connector.ignite3.cluster.dto.Ignite3Connection;
import org.renvano.gmc.connector.ignite3.cluster.repository.Ignite3ConnectionRepository;
import org.renvano.gmc.connector.ignite3.eventlog.mapper.EventMapper;
import org.renvano.gmc.connector.ignite3.eventlog.service.EventService;
import org.renvano.gmc.connector.ignite3.query.dto.QueryEvent;
import org.renvano.gmc.connector.ignite3.query.service.QueryEventService;
import org.renvano.gmc.ignite3.eventlog.dto.EventlogConfiguration;
import org.renvano.gmc.utils.CollectionUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for receiving events and query events from Ignite 3.
 */
@Slf4j
@RestController
@RequiredArgsConstructor
public class EventlogController {
    static final String CLUSTER_ID_HEADER = "X-SINK-CLUSTER-ID";
    static final String NODE_NAME_HEADER = "X-SINK-NODE-NAME";

    private final Validator validator;
    private final QueryEventService qrySrv;
    private final EventService eventService;
    private final Ignite3ConnectionRepository connectionRepo;

    /**
     * Export events.
     *
     * @param clusterId Caller cluster id.
     * @param nodeName Caller node name.
     * @param events Received events.
     * @return Always {@code null}.
     */
    @PostMapping(value = "/api/v1/events")
    public Void export(
        @RequestHeader(CLUSTER_ID_HEADER) UUID clusterId,
        @RequestHeader(NODE_NAME_HEADER) String nodeName,
        @RequestBody Collection<Event> events
    ) {
        // Grouping calls eventGroup for each event, so each event with an unrecognised type is
        // logged here and collected under UNKNOWN; it can still pass the enabled-types filter
        // below.
        Map<EventGroup, List<Event>> groupedEvents = events.stream().collect(Collectors.groupingBy(this::eventGroup));

        // An absent connection leaves eventCfg empty, which makes both flags below fall back to
        // their defaults and skips all processing.
        Optional<EventlogConfiguration> eventCfg = connectionRepo.findByClusterIdOrId(clusterId)
            .map(Ignite3Connection::getEventConfiguration);

        // If the getter returns null, map yields an empty Optional, so orElse keeps the unboxing
        // in the if below from failing.
        Boolean runningQueriesEnabled = eventCfg.map(EventlogConfiguration::isRunningQueriesEnabled).orElse(Boolean.FALSE);

        if (runningQueriesEnabled) {
            // Parse query events.
            List<QueryEvent> qryEvts = CollectionUtils.fromNullableCollection(CollectionUtils.mapToList(
                groupedEvents.get(EventGroup.QUERY_EVENTS),
                EventMapper::toQueryEvent
            ))
                .filter(qe -> {
                    // Each mapped query event is validated on its own; invalid ones are logged and
                    // dropped instead of failing the whole batch.
                    Set<ConstraintViolation<QueryEvent>> violations = validator.validate(qe);

                    if (violations.isEmpty())
                        return true;

                    log.info("Invalid query event, skipped [clusterId={}, event={}, violations={}]", clusterId, qe, violations);

                    return false;
                })
                .toList();

            // This call is made even when the filtered list is empty, for example when every query
            // event failed validation.
            qrySrv.processEvents(clusterId, qryEvts);
        }

        Set<String> enabledEvents = eventCfg.map(EventlogConfiguration::getEnabledEvents).orElse(Set.of());

        if (!enabledEvents.isEmpty()) {
            List<Event> eventsToProcess = new ArrayList<>();

            // Events are gathered group by group from a groupingBy map, so the original batch
            // order is not kept across groups.
            for (Map.Entry<EventGroup, List<Event>> entry : groupedEvents.entrySet())
                for (Event event : entry.getValue())
                    if (enabledEvents.contains(event.getType()))
                        eventsToProcess.add(event);

            // Unlike the query path, the event service is only called when at least one event
            // matched an enabled type.
            if (!eventsToProcess.isEmpty())
                eventService.processEvents(clusterId, nodeName, eventsToProcess);
        }

        // The return type is Void, so returning null produces an empty response body.
        return null;
    }

    /**
     * Retrieves events group by event type.
     *
     * @param evt Event to be processed.
     * @return Event group.
     */
    private EventGroup eventGroup(Event evt) {
        // ALL_GROUPS excludes UNKNOWN, and the first group whose types contain the event type
        // wins; for example, "QUERY_FINISHED" maps to QUERY_EVENTS.
        for (EventGroup type : EventGroup.ALL_GROUPS) {
            if (type.types.contains(evt.getType()))
                return type;
        }

        log.warn("Received event with unknown type, skipped [type={}, event={}]", evt.getType(), evt);

        return EventGroup.UNKNOWN;
    }

    /**
     * Enumeration of event types groups.
     */
    private enum EventGroup {
        /** Query events group. */
        QUERY_EVENTS("QUERY_STARTED", "QUERY_FINISHED"),

        /** Unknown events group. */
        UNKNOWN;

        /** All types groups. */
        public static final Set<EventGroup> ALL_GROUPS = EnumSet.complementOf(EnumSet.of(UNKNOWN));

        /** Event types. */
        private final Set<String> types;

        /**
         * @param types Event types.
         */
        EventGroup(String... types) {
            // Set.of rejects duplicate names, so each group must list distinct types; UNKNOWN,
            // built with no arguments, gets an empty set and so matches nothing.
            this.types = Set.of(types);
        }
    }
}
