package org.renvano.gmc.connector.ignite3.eventlog.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite3.internal.eventlog.api.Event;
import org.renvano.gmc.connector.client.util.StompDestinationsUtils;
import org.renvano.gmc.connector.client.ws.ControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.cluster.dto.Ignite3Connection;
import org.renvano.gmc.connector.ignite3.cluster.repository.Ignite3ConnectionRepository;
import org.renvano.gmc.connector.ignite3.eventlog.config.EventConfiguration;
import org.renvano.gmc.connector.ignite3.eventlog.dto.EventInfo;
import org.renvano.gmc.connector.ignite3.eventlog.mapper.EventMapper;
import org.renvano.gmc.connector.ignite3.query.util.QueryUtils;
import org.renvano.gmc.utils.EachCallLogging;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Service for processing and sending event log events.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class EventService {
    public final Set<String> queryEvents = Set.of(EventMapper.QUERY_STARTED_TYPE, EventMapper.QUERY_FINISHED_TYPE);
    /**
     * Repository that provides access to {@link Ignite3Connection} objects.
     */
    private final Ignite3ConnectionRepository connectionRepo;
    /**
     * Web socket client for Control center API interaction.
     */
    private final ControlCenterWsClient wsClient;
    private final ReentrantLock lock = new ReentrantLock();
    private final EventConfiguration eventConfiguration;

    /**
     * Executor that sends events before the scheduled time when the buffer size exceeds the threshold.
     */
    @Qualifier("eventSenderExecutorService")
    private final ExecutorService eventSenderExecutor;
    /**
     * Events buffer guarded by the {@link #lock}.
     */
    private volatile Map<UUID, List<EventInfo>> buf = new HashMap<>();

    /**
     * Process events and store them in the buffer, skipping internal query events.
     *
     * @param clusterId control center UUID that identifies the cluster.
     * @param nodeName  node name of the event sender.
     * @param events    list of events to be processed.
     */
    public void processEvents(UUID clusterId, String nodeName, List<Event> events) {
        if (events.isEmpty()) {
            return;
        }

        Integer currentSize = Optional.ofNullable(buf.get(clusterId)).map(List::size).orElse(0);
        if (currentSize >= eventConfiguration.getMaxBufferSize()) {
            log.warn("Event buffer for cluster[id={}] is full. Dropping events", clusterId);
            return;
        }

        lock.lock();
        try {
            List<EventInfo> updatedEventList = buf.computeIfAbsent(clusterId, k -> new ArrayList<>());
            updatedEventList.addAll(
                    events.stream()
                            .filter(Predicate.not(internalQueryEventPredicate()))
                            .map(EventMapper::toEventInfo)
                            .map(info -> info.setNodeName(nodeName))
                            .toList()
            );

            // Check for possible overflow and send events before the scheduled time
            if (updatedEventList.size() >= eventConfiguration.getMaxBufferSize() * eventConfiguration.getOverflowThresholdRatio()) {
                eventSenderExecutor.submit(this::sendEvents);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Scheduled method for pushing events to Control Center.
     */
    @Scheduled(fixedRateString = "#{@eventConfiguration.getPushInterval().toMillis()}", scheduler = "queryEventSenderScheduler")
    @EachCallLogging
    public void sendEvents() {
        if (buf.isEmpty()) {
            return;
        }

        Map<UUID, List<EventInfo>> buf0;
        lock.lock();
        try {
            buf0 = buf;
            buf = new HashMap<>();
        } finally {
            lock.unlock();
        }

        buf0.forEach(this::sendToControlCenter);
    }

    /**
     * Sends a list of events to the control center in batches, using the ignite cluster ID.
     *
     * @param clusterId The ID of the Ignite cluster to which the events belong.
     * @param events    The list of events to be sent.
     */
    private void sendToControlCenter(UUID clusterId, List<EventInfo> events) {
        if (events.isEmpty()) {
            return;
        }

        connectionRepo.findByClusterIdOrId(clusterId, null).ifPresent(conn -> {
            int batchSize = eventConfiguration.getBatchSize();
            List<List<EventInfo>> batches = new ArrayList<>();
            for (int i = 0; i < events.size(); i += batchSize) {
                int end = Math.min(i + batchSize, events.size());
                batches.add(events.subList(i, end));
            }

            for (List<EventInfo> batch : batches) {
                wsClient.send(StompDestinationsUtils.buildClusterEventsDest(conn.getId()), batch);
            }

            log.debug(
                    "Sent {} events in {} batches for cluster {}",
                    events.size(), batches.size(), clusterId
            );
        });
    }

    private Predicate<Event> internalQueryEventPredicate() {
        return (evt) -> queryEvents.contains(evt.getType())
                && QueryUtils.isInternalQuery(EventMapper.fieldToString(evt.getFields(), EventMapper.SQL_FIELD_NAME));
    }
}
