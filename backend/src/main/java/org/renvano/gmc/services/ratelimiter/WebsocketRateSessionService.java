package org.renvano.gmc.services.ratelimiter;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.time.Clock;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.apache.commons.lang3.EnumUtils;
import org.renvano.gmc.config.RateLimitProperties;
import org.renvano.gmc.dto.ratelimiter.ClusterBanType;
import org.renvano.gmc.dto.ratelimiter.WebsocketRateSessionState;
import org.renvano.gmc.repositories.WebsocketRateSessionStateRepository;
import org.renvano.gmc.service.ClusterSessionService;
import org.renvano.gmc.service.SessionClusterMapping;
import org.renvano.gmc.utils.CollectionUtils;
import org.renvano.gmc.utils.EachCallLogging;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;

/**
 * Service to work with session state.
 */
@Component
public class WebsocketRateSessionService {

    private final Logger log = LoggerFactory.getLogger(WebsocketRateSessionService.class);

    /** All sessions by clusterId. */
    private final Map<UUID, WebSocketSession> wsSessions = new ConcurrentHashMap<>();

    /** Session rate stats repository. */
    private final WebsocketRateSessionStateRepository wsSesStateRepo;

    /** Session cluster mapping. */
    private final SessionClusterMapping sesClusterMapping;

    /** The service to work with cluster. */
    private final ClusterSessionService clusterSesSrvc;

    /** Clock. */
    private final Clock clock;

    /** The properties and settings related to rate limiter. */
    private final RateLimitProperties rateLimitProps;

    /**
     * @param clock Clock.
     * @param rateLimitProps The properties and settings related to rate limiter.
     * @param sesClusterMapping Session cluster mapping.
     * @param wsSesStateRepo Ws session rate state repository.
     * @param clusterSesSrvc Cluster session service.
     */
    public WebsocketRateSessionService(
        Clock clock,
        RateLimitProperties rateLimitProps,
        SessionClusterMapping sesClusterMapping,
        WebsocketRateSessionStateRepository wsSesStateRepo,
        ClusterSessionService clusterSesSrvc
    ) {
        this.clock = clock;
        this.rateLimitProps = rateLimitProps;
        this.sesClusterMapping = sesClusterMapping;
        this.wsSesStateRepo = wsSesStateRepo;
        this.clusterSesSrvc = clusterSesSrvc;
    }

    /**
     * Increment session incoming msg count.
     *
     * @param simpSesId Stomp session id (session id for single WS session).
     */
    public void incrementIncomingMessageCount(String simpSesId) {
        CollectionUtils.fromNullableCollection(sesClusterMapping.get(simpSesId))
            .forEach(this::incrementIncomingMessageCount);
    }

    /**
     * Increment incoming msg count (if cluster is present and rate session state exists).
     *
     * @param clusterId Cluster id.
     */
    public synchronized void incrementIncomingMessageCount(UUID clusterId) {
        if (clusterId == null)
            return;

        Optional<WebsocketRateSessionState> rateSes = wsSesStateRepo.findById(clusterId);

        if (rateSes.isPresent()) {
            wsSesStateRepo.saveOrUpdate(clusterId, sessionState -> {
                if (sessionState == null) {
                    return null;
                }

                return sessionState.toBuilder().incomingMsg(sessionState.getIncomingMsg() + 1).build();
            });
        }
    }

    /**
     * @param clusterId Cluster id for which ws session was created.
     * @param ses Session.
     */
    public synchronized WebsocketRateSessionState registerSession(UUID clusterId, WebSocketSession ses) {
        // Close old socket if it exists and is open.
        wsSessions.compute(clusterId, (id, oldSes) -> {
            if (oldSes != null && oldSes.isOpen()) {
                try {
                    oldSes.close(CloseStatus.SESSION_NOT_RELIABLE);
                } catch (IOException e) {
                    log.warn("An error occurred while registering the session.", e);
                }
            }

            return ses;
        });

        return wsSesStateRepo.saveOrUpdate(clusterId, old -> {
            if (old != null) {
                return old;
            }

            return WebsocketRateSessionState.builder()
                .clusterId(clusterId)
                .lastConnectionTime(clock.millis())
                .build();
        });
    }

    /**
     * Mark WS session of cluster as disconnected.
     *
     * @param clusterId Cluster id which ws session was disconnected.
     */
    public synchronized void unregisterSessionOf(UUID clusterId) {
        wsSesStateRepo.saveOrUpdate(clusterId, old -> {
            if (old == null) {
                return null;
            }

            return old.toBuilder().lastConnectionTime(clock.millis()).build();
        });

        wsSessions.remove(clusterId);
    }

    /**
     * @param clusterId Cluster id.
     * @see #getBanType.
     */
    public boolean isBanned(UUID clusterId) {
        return getBanType(clusterId).isPresent();
    }

    /**
     * @param clusterId Cluster id.
     * @return Cluster ban type or empty if a cluster is not banned or doesn't have a cluster session state.
     */
    public Optional<ClusterBanType> getBanType(UUID clusterId) {
        Optional<WebsocketRateSessionState> ses = wsSesStateRepo.findById(clusterId);

        if (ses.isEmpty())
            return Optional.empty();

        // If the ban has not expired yet.
        if (clock.millis() <= ses.get().getExpireBanTime()) {
            ClusterBanType banType = EnumUtils.getEnum(
                ClusterBanType.class, ses.get().getBanType());

            if (banType == null) {
                log.warn("Unknown ban type for cluster[id={}]", clusterId);

                return Optional.of(ClusterBanType.UNKNOWN);
            }

            return Optional.of(banType);
        }

        return Optional.empty();
    }

    /**
     * @param clusterIds Cluster ids.
     * @return Rate session stats by list of clusterIds.
     */
    public List<WebsocketRateSessionState> getRateSessionStatesByClusterIds(Iterable<UUID> clusterIds) {
        return Lists.newArrayList(wsSesStateRepo.findAllById(clusterIds));
    }

    /**
     * @return All rate session stats.
     */
    public List<WebsocketRateSessionState> getRateSessionStates() {
        return Lists.newArrayList(wsSesStateRepo.findAll());
    }

    /**
     * @return Registered cluster ids.
     */
    public Collection<UUID> getConnectedClustersIds() {
        return wsSessions.keySet();
    }

    /**
     * Remove clusters with long disconnection period.
     * Only states of offline clusters whose ban has expired and which have been disconnected longer than
     * the configured lifetime are removed. The job is guarded by a distributed lock.
     */
    @Scheduled(
        fixedDelayString = "${control.rate-limit.remove-session-interval-millis:90000}",
        initialDelay = 60 * 1000
    )
    @SchedulerLock(name = "removeOldSession")
    @EachCallLogging
    public synchronized void removeOldSession() {
        long curTime = clock.millis();

        Iterable<WebsocketRateSessionState> sessions = wsSesStateRepo.findAll();

        for (WebsocketRateSessionState ses : sessions) {
            UUID clusterId = ses.getClusterId();

            // Offline and ban is expired.
            if (ses.getExpireBanTime() <= curTime  && !clusterSesSrvc.isClusterOnline(clusterId)) {
                // Offline more than configured time.
                if (curTime > rateLimitProps.getDisconnectedLifetimeSeconds() * 1000L + ses.getLastConnectionTime()) {
                    wsSesStateRepo.deleteById(clusterId);

                    wsSessions.remove(clusterId);
                }
            }
        }
    }

    /**
     * @param clusterId Cluster id.
     * @return Expire ban time. 0 if not banned or unknown.
     */
    public long getExpireBanTime(UUID clusterId) {
        Optional<WebsocketRateSessionState> ses = wsSesStateRepo.findById(clusterId);

        return ses.map(WebsocketRateSessionState::getExpireBanTime).orElse(0L);
    }

    /**
     * @param clusterId Cluster id.
     * @return {@code True} if cluster has an open session.
     */
    public synchronized boolean isConnected(UUID clusterId) {
        WebSocketSession ses = wsSessions.get(clusterId);

        if (ses == null)
            return false;

        return ses.isOpen();
    }

    /**
     * Disconnect the cluster.
     *
     * @param clusterId Cluster id.
     * @return {@code true} if disconnected; {@code false} otherwise.
     */
    public synchronized boolean disconnect(UUID clusterId) {
        WebSocketSession ses = wsSessions.get(clusterId);

        if (ses != null) {
            try {
                ses.close(CloseStatus.SERVICE_OVERLOAD);

                return true;
            }
            catch (IOException e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Set expire ban time for each ws session for cluster id.
     *
     * @param clusterId Cluster id.
     * @param expireBanTime Expire ban time in millis.
     * @param banType The cluster ban type.
     */
    public void setExpireBanTime(UUID clusterId, long expireBanTime, ClusterBanType banType) {
        wsSesStateRepo.saveOrUpdate(clusterId, old -> {
            if (old == null)
                return null;

            return old.toBuilder()
                .expireBanTime(expireBanTime)
                .banType(banType.name())
                .unbanNotified(false)
                .build();
        });

        if (ClusterBanType.BLOCK == banType)
            disconnect(clusterId);
    }

    /** @see #setExpireBanTime(UUID, long, ClusterBanType) */
    public void setExpireBanTime(UUID clusterId, long expireBanTime) {
        ClusterBanType banType = rateLimitProps.isBlockConnectionOnDetection()
            ? ClusterBanType.BLOCK
            : ClusterBanType.LIMIT;

        setExpireBanTime(clusterId, expireBanTime, banType);
    }

    /**
     * Sets whether an unban notification is sent or not.
     *
     * @param clusterId Cluster id.
     * @param unbanNotified {@code True} if the unban notification has been sent, {@code false} otherwise.
     */
    public void setUnbanNotified(UUID clusterId, boolean unbanNotified) {
        wsSesStateRepo.saveOrUpdate(clusterId, old -> {
            if (old == null)
                return null;

            return old.toBuilder().unbanNotified(unbanNotified).build();
        });
    }

    /**
     * Clear clusterId counter for sessions.
     *
     * @param clusterIds Cluster ids.
     */
    public void clearCounter(Iterable<UUID> clusterIds) {
        clusterIds.forEach(id -> {
            wsSesStateRepo.saveOrUpdate(id, old -> {
                if (old == null)
                    return null;

                return old.toBuilder().incomingMsg(0).build();
            });
        });
    }

    /**
     * Remove all cluster session and all session rate states.
     */
    public void removeAllSession() {
        wsSessions.clear();

        wsSesStateRepo.deleteAll();

        sesClusterMapping.clear();
    }
}
