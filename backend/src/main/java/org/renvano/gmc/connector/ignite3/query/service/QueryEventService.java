package org.renvano.gmc.connector.ignite3.query.service;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.connector.client.util.StompDestinationsUtils;
import org.renvano.gmc.connector.client.ws.ControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.cluster.dto.Ignite3Connection;
import org.renvano.gmc.connector.ignite3.cluster.repository.Ignite3ConnectionRepository;
import org.renvano.gmc.connector.ignite3.eventlog.config.WebhookSinkConfiguration;
import org.renvano.gmc.connector.ignite3.query.config.RunningQueryConfiguration;
import org.renvano.gmc.connector.ignite3.query.dto.QueryEvent;
import org.renvano.gmc.connector.ignite3.query.dto.QueryStatus;
import org.renvano.gmc.connector.ignite3.query.util.QueryUtils;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.utils.EachCallLogging;
import org.jetbrains.annotations.TestOnly;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/** */
@Service
@RequiredArgsConstructor
public class QueryEventService implements InitializingBean {
    /** */
    private final Clock clock;

    /** */
    private final RunningQueryConfiguration cfg;

    /** */
    private final Ignite3ConnectionRepository connectionRepo;

    /** */
    private final ControlCenterWsClient wsClient;

    /** */
    private volatile Map<QueryEventId, QueryEvent> buf;

    /** Short queries cache. Key = cluster ID, value = query ID. */
    private final LRUCache<UUID, UUID> shortQueriesCache = new LRUCache<>();

    /** */
    private final ReentrantLock lock = new ReentrantLock();

    /** */
    private final WebhookSinkConfiguration webhookSinkCfg;


    /** {@inheritDoc} */
    @Override
    public void afterPropertiesSet() {
        buf = newBuffer();
    }

    /** */
    @Scheduled(fixedRateString = "#{@runningQueryConfiguration.getPushInterval().toMillis()}",
            scheduler = "queryEventSenderScheduler")
    @EachCallLogging
    public void sendQueryEvents() {
        if (buf.isEmpty())
            return;

        Map<QueryEventId, QueryEvent> buf0 = this.buf;

        // Swap buffer
        lock.lock();

        try {
            buf = newBuffer();
        } finally {
            lock.unlock();
        }

        // Routing - send by clusterId destination
        buf0.entrySet().stream().collect(
                Collectors.groupingBy(entry -> entry.getKey().clusterId(),
                        Collectors.mapping(Map.Entry::getValue, Collectors.toList())))
                .forEach((clusterId, events) -> {
                    Ignite3Connection conn = connectionRepo.findByClusterIdOrId(clusterId, null)
                            .orElseThrow(() -> new IllegalArgumentException(
                                    GmcMessageSource.message("err.connection-id-not-found-by-cluster-id", clusterId)));

                    long minDuration = conn.getEventConfiguration().getRunningQueriesDuration();

                    // Process short quires to avoid generation of COMPLETED event for filtered RUNNING one.
                    if (minDuration > 0) {
                        ArrayList<QueryEvent> shortQueries = new ArrayList<>(events.size());

                        // We use cooldown to wait for short running completed query events.
                        long cooldownForCompletedEvent = minDuration + webhookSinkCfg.getSinkFrequency().toMillis();
                        long now = clock.millis();

                        for (Iterator<QueryEvent> it = events.iterator(); it.hasNext(); ) {
                            QueryEvent event = it.next();

                            if (isShortQuery(event, now, cooldownForCompletedEvent)
                                    || shortQueriesCache.exists(clusterId, event.getId())) {
                                shortQueries.add(event);

                                it.remove();
                            }
                        }

                        processEvents(clusterId, shortQueries);
                    }

                    wsClient.send(
                            StompDestinationsUtils.buildClusterRunningQueriesDest(conn.getId()),
                            events
                    );
                });
    }

    /**
     * Processes received query events.
     *
     * @param events List of query events.
     */
    public void processEvents(UUID clusterId, List<QueryEvent> events) {
        if (events.isEmpty())
            return;

        connectionRepo.findByClusterIdOrId(clusterId).ifPresent(con -> {
            long minDuration = con.getEventConfiguration().getRunningQueriesDuration();

            for (QueryEvent event : events) {
                UUID qryId = event.getId();

                if (shortQueriesCache.exists(clusterId, qryId))
                    continue;

                Long duration = event.getDuration();

                if (duration != null && duration < minDuration) {
                    shortQueriesCache.put(clusterId, qryId, webhookSinkCfg.getSinkFrequency().toMillis());

                    lock.lock();
                    try {
                        buf.remove(new QueryEventId(clusterId, event.getId()));
                    } finally {
                        lock.unlock();
                    }

                    continue;
                }

                // Filter out internal jobs.
                if (QueryUtils.isInternalQuery(event.getSql()))
                    continue;

                lock.lock();
                try {
                    // Complex key - to avoid errors on id regeneration (query id + cluster id)
                    buf.compute(new QueryEventId(clusterId, event.getId()), (queryId, oldVal) -> {
                        // Update only non-terminated events.
                        if (oldVal != null && !Objects.equals(oldVal.getStatus(), QueryStatus.RUNNING))
                            return oldVal;

                        return event;
                    });
                } finally {
                    lock.unlock();
                }
            }
        });
    }

    /**
     * Only for tests.
     *
     * @return All events for the cluster ID.
     */
    @TestOnly
    public Collection<QueryEvent> pullEvents(UUID clusterId) {
        lock.lock();

        try {
            Map<QueryEventId, QueryEvent> buf0 = buf;

            ArrayList<QueryEvent> events = new ArrayList<>(buf0.size());

            for (Iterator<Map.Entry<QueryEventId, QueryEvent>> it = buf0.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<QueryEventId, QueryEvent> entry = it.next();

                if (entry.getKey().clusterId().equals(clusterId))
                    it.remove();

                events.add(entry.getValue());
            }

            return events;
        } finally {
            lock.unlock();
        }
    }

    /**
     * New buffer with max size eviction policy.
     *
     * @return New buffer.
     */
    private Map<QueryEventId, QueryEvent> newBuffer() {
        return new LinkedHashMap<>(cfg.getMaxCacheSize()) {
            /** {@inheritDoc} */
            @Override protected boolean removeEldestEntry(Map.Entry<QueryEventId, QueryEvent> eldest) {
                return size() > cfg.getMaxCacheSize();
            }
        };
    }

    /** */
    private boolean isShortQuery(QueryEvent event, long now, long minDuration) {
        return event.getStatus() == QueryStatus.RUNNING
                && (now - event.getStartedAt() < minDuration);
    }

    /** Composite key for events buffer. */
    private record QueryEventId(UUID clusterId, UUID id) {
    }

    /**
     * Thread-safe LRU cache.
     *
     * @param <K> Key type.
     * @param <V> Value type.
     */
    public static class LRUCache<K, V> {
        /** Default buffer size. */
        private static final long DEFAULT_BUFFER_SIZE = 5000;

        /** */
        private final ConcurrentHashMap<K, Cache<V, Long>> map = new ConcurrentHashMap<>();

        /**
         * Checks if the key exists in the cache.
         *
         * @param val The item to retrieve value for.
         * @return True if the key exists in the cache.
         */
        public boolean exists(K classifier, V val) {
            Cache<V, Long> cache = map.get(classifier);

            return cache != null && cache.getIfPresent(val) != null;
        }

        /**
         * Puts query ID into the cache.
         *
         * @param val The item to put.
         * @param ttl TTL in milliseconds.
         */
        public void put(K classifier, V val, long ttl) {
            Cache<V, Long> cache = map.computeIfAbsent(classifier, id -> Caffeine.newBuilder()
                    .expireAfterWrite(Duration.ofMillis(ttl))
                    .maximumSize(DEFAULT_BUFFER_SIZE)
                    .build());

            // The value is a fake flag just to simplify the implementation.
            // We use Caffeine under the hood, which doesn't have a TTL per cache entry,
            // and we cannot reuse the existing cache for all classifiers because in that case the TTL won't work correctly.
            cache.put(val, System.currentTimeMillis());
        }
    }
}
