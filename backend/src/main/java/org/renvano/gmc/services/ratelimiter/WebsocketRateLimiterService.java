/*
 * Runs a scheduled load check that reads the queue sizes of three thread pool executors and grades
 * the load as no, soft or hard limit. Each pass first publishes cluster-changed events, once each,
 * for clusters whose ban time has passed. On a soft limit it sends a slow-down action to connected
 * clusters that support rate limiting. On a hard limit it bans the connected clusters with the
 * most incoming messages and drops their queued tasks. Per-cluster message counts come from, and
 * are reset through, the rate session service, and a gauge reports how many bans are active.
 */
package org.renvano.gmc.services.ratelimiter;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.config.RateLimitProperties;
import org.renvano.gmc.dto.ratelimiter.WebsocketRateSessionState;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.utils.Utils;
import org.renvano.gmc.utils.thread.ClusterIdRunnable;
import org.renvano.gmc.web.model.ClusterActionRequest;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * This service does the following:
 * 1. If the executor queues exceed the soft limits, clusters supporting rate limiting are sent the
 * "RateLimitActions.slowDown" action telling that the agent should send the messages at a lower rate.
 * 2. If the executor queues exceed the hard limits, the clusters with the biggest number of incoming messages
 * are banned for the configured ban duration and their queued runnables are removed.
 */
@Component
@Slf4j
@RequiredArgsConstructor
public class WebsocketRateLimiterService implements MeterBinder {

    private static final String RATE_LIMIT_FEATURE = "RATE_LIMIT";

    private final WebsocketRateSessionService rateSesSrvc;

    private final ClusterService clusterSrvc;

    private final SimpMessagingTemplate ws;

    private final RateLimitProperties limitProps;

    private final Clock clock;

    @Qualifier("traceThreadPoolExecutor")
    private final ThreadPoolTaskExecutor traceExecutor;

    @Qualifier("taskSessionThreadPoolExecutor")
    private final ThreadPoolTaskExecutor computeTaskExecutor;

    @Qualifier("querySessionThreadPoolExecutor")
    private final ThreadPoolTaskExecutor queryTaskExecutor;

    /**
     * Earliest time the hard-limit diagnostic may be logged again; it starts at 0, so the first
     * hard-limit pass always logs.
     */
    private volatile long nextPrintTime;

    @SuppressWarnings("NullableProblems")
    @Override
    public void bindTo(final MeterRegistry registry) {
        // The gauge calls bannedClusterCount on every sample, so the value reflects the clock at
        // read time.
        Gauge.builder("connections.banned.cluster.count", this::bannedClusterCount)
            .baseUnit("connections").description("Number of banned cluster sessions.").register(registry);
    }

    /**
     * Runs with a fixed delay (default 500 ms) after the previous run ends, and synchronized stops
     * runs from overlapping.
     */
    @Scheduled(fixedDelayString = "${control.rate-limit.update-interval-millis:500}")
    public synchronized void checkAlertAndBanIfNeeded() {
        // Setting candidates to 0 turns off the whole check, including unban events and the
        // counter reset.
        if (limitProps.getCandidates() == 0) {
            return;
        }

        long currTime = clock.millis();

        Collection<UUID> clusterIds = rateSesSrvc.getConnectedClustersIds();

        // A state qualifies once its ban time has passed and it is not yet notified; marking it
        // notified stops repeat events, and setExpireBanTime clears the flag when a new ban is
        // set.
        rateSesSrvc.getRateSessionStatesByClusterIds(clusterIds).stream()
            .filter(sessionState -> !sessionState.isUnbanNotified() && currTime > sessionState.getExpireBanTime())
            .forEach(ses ->
            {
                rateSesSrvc.setUnbanNotified(ses.getClusterId(), true);

                clusterSrvc.publishClusterChangedEvents(ses.getClusterId());
            });

        // NO_LIMIT_REACHED has no case, so it goes straight to the counter reset.
        switch (getPerformanceStatus()) {
            case SOFT_LIMIT_REACHED: {
                // Clusters without the RATE_LIMIT feature get no message; this branch returns
                // before clearCounter, so counts keep growing across consecutive soft-limit
                // passes.
                rateSesSrvc.getRateSessionStatesByClusterIds(clusterIds).stream()
                    .filter(rs -> clusterSrvc.isFeatureSupported(rs.getClusterId(), RATE_LIMIT_FEATURE))
                    .forEach(this::sendSlowRate);
                return;
            }
            case HARD_LIMIT_REACHED: {
                log.warn("Hard limit was reached.");

                // Sorted by incoming messages, highest first, so limit() below keeps the busiest
                // clusters.
                List<WebsocketRateSessionState> candidatesAll = rateSesSrvc.getRateSessionStatesByClusterIds(clusterIds)
                    .stream()
                    .sorted(Comparator.comparingLong(WebsocketRateSessionState::getIncomingMsg).reversed())
                    .collect(Collectors.toList());

                // Skips clusters still banned and those at or below lowerThreshold. Example:
                // candidates=2, lowerThreshold=100, counts 500, 300 and 50 with no active bans:
                // the clusters with 500 and 300 are banned.
                List<WebsocketRateSessionState> candidatesForBan = candidatesAll.stream()
                    .filter(sessionState -> currTime > sessionState.getExpireBanTime())
                    .filter(ses -> ses.getIncomingMsg() > limitProps.getLowerThreshold())
                    .limit(limitProps.getCandidates()).collect(Collectors.toList());

                candidatesForBan.forEach(ses -> {
                    UUID clusterId = ses.getClusterId();

                    log.warn(
                        "{} a cluster due to too many incoming messages [clusterId={}, incomingMsgCnt={}].",
                        (limitProps.isBlockConnectionOnDetection() ? "Disconnecting" : "Limiting"),
                        clusterId, ses.getIncomingMsg()
                    );

                    // The ban ends banDurationSeconds later. Example: 60 s gives currTime + 60000.
                    // The ban type comes from blockConnectionOnDetection, and the BLOCK type also
                    // closes the cluster's socket.
                    rateSesSrvc.setExpireBanTime(ses.getClusterId(),
                        currTime + limitProps.getBanDurationSeconds() * 1000L);

                    // Only the trace and task executors are purged; queued query tasks of the
                    // banned cluster stay.
                    removeClusterRunnable(traceExecutor, "traceThreadPoolExecutor", clusterId);
                    removeClusterRunnable(computeTaskExecutor, "taskSessionThreadPoolExecutor", clusterId);
                });

                // Limits the diagnostic to one log per diagnosticTimeSeconds while the hard limit
                // persists.
                if (nextPrintTime < currTime) {
                    log.warn("Rate-limit diagnostic [all={}, banned={}]",
                        candidatesAll.stream().map(this::diagnosticString).collect(Collectors.joining(", ")),
                        candidatesForBan.stream().map(this::diagnosticString).collect(Collectors.joining(", ")));

                    nextPrintTime = currTime + limitProps.getDiagnosticTimeSeconds() * 1000L;
                }

                break;
            }
        }

        // Zeroing the counts means the next pass measures only messages received after this one.
        rateSesSrvc.clearCounter(clusterIds);
    }

    /**
     * @return Not expired banned cluster count in this moment.
     */
    long bannedClusterCount() {
        // Counts every stored state, connected or not; a ban is active while now <= expireBanTime,
        // the same test getBanType uses.
        return rateSesSrvc.getRateSessionStates().stream()
            .filter(session -> clock.millis() <= session.getExpireBanTime())
            .count();
    }

    /**
     * Removes all banned cluster runnables.
     *
     * @param executor ThreadPool executor.
     * @param executorName Executor name.
     * @param clusterId Banned cluster id.
     */
    private void removeClusterRunnable(ThreadPoolTaskExecutor executor, String executorName, UUID clusterId) {
        // Buffer for everything drained from the executor's queue.
        List<Runnable> objects = new ArrayList<>();

        // drainTo empties the queue in one step. Every drained task must be a ClusterIdRunnable
        // for the cast below.
        executor.getThreadPoolExecutor().getQueue().drainTo(objects);

        List<Runnable> validObjects = objects.stream()
            .filter(runnable -> !((ClusterIdRunnable)runnable).getClusterId().equals(clusterId))
            .collect(Collectors.toList());

        // Tasks of other clusters are resubmitted in drain order. Tasks queued in the meantime may
        // land before them.
        validObjects.forEach(executor::execute);

        log.info("Banned cluster runnables were removed " +
            "[executorName={}, clusterId={} originalCnt={}, validCnt={}]",
            executorName, clusterId, objects.size(), validObjects.size());
    }

    /**
     * If too many incoming messages from the agent, we send it the slow down action
     * message telling that the agent should be configured to send the messages at a
     * lower rate.
     *
     * @param sesState Ws rate session state.
     */
    private void sendSlowRate(WebsocketRateSessionState sesState) {
        // Sent to the cluster's own agent action topic with a new random request id, so each
        // slow-down message is distinct.
        ws.convertAndSend(
            StompDestinationPatterns.withTopicPrefix("/agent/cluster/action/{clusterId}", sesState.getClusterId()),
            new ClusterActionRequest().setId(UUID.randomUUID()).setAction("RateLimitActions.slowDown"),
            Utils.HEADERS_WITH_APPLICATION_OCTET_STREAM_CONTENT_TYPE
        );
    }

    /**
     * @param sesState Ws rate session state.
     * @return Diagnostic description of the rate session state.
     */
    private String diagnosticString(WebsocketRateSessionState sesState) {
        // isConn is read live from the session map, so it can differ from the state's
        // lastConnectionTime.
        return String.format(
            "[clusterId=%s, incMsg=%s, expBanTime=%s, lastConnTime=%s, isConn=%s, banType=%s]",
            sesState.getClusterId(), sesState.getIncomingMsg(), sesState.getExpireBanTime(),
            sesState.getLastConnectionTime(), rateSesSrvc.isConnected(sesState.getClusterId()),
            sesState.getBanType()
        );
    }

    /**
     * Limits are inclusive: a queue equal to its limit counts as within it.
     */
    private RateLimiterState getPerformanceStatus() {
        int traceCnt = traceExecutor.getThreadPoolExecutor().getQueue().size();
        int computeCnt = computeTaskExecutor.getThreadPoolExecutor().getQueue().size();
        int queryCnt = queryTaskExecutor.getThreadPoolExecutor().getQueue().size();

        // NO_LIMIT_REACHED only if all three queues are within their soft limits.
        if (limitProps.getTraceSoftLimit() >= traceCnt &&
            limitProps.getComputeSoftLimit() >= computeCnt &&
            limitProps.getQuerySoftLimit() >= queryCnt)
            return RateLimiterState.NO_LIMIT_REACHED;

        // Any soft limit exceeded but all hard limits met gives SOFT. Example: trace soft=100,
        // hard=1000, trace queue 150, others under soft: SOFT_LIMIT_REACHED.
        if (limitProps.getTraceHardLimit() >= traceCnt &&
            limitProps.getComputeHardLimit() >= computeCnt &&
            limitProps.getQueryHardLimit() >= queryCnt)
            return RateLimiterState.SOFT_LIMIT_REACHED;

        // Any one queue above its hard limit is enough for HARD_LIMIT_REACHED.
        return RateLimiterState.HARD_LIMIT_REACHED;
    }
}
