/*
 * Builds the named thread pools the connector injects by bean name: Reactor bounded-elastic and
 * parallel schedulers for reactive work, and JDK executors plus one Spring task scheduler for
 * metrics, actions, heartbeats and event sending. Many sizes come from the processor count with a
 * floor, so small machines still get a minimum number of threads. Each bean method creates its own
 * pool instance, so no threads or queues are shared between beans.
 */
package org.renvano.gmc.connector.config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * Schedulers configurations.
 */
@Configuration
public class SchedulerConfiguration {
    /**
     * Bounded elastic scheduler for connection-related asynchronous work.
     */
    @Bean("connectionAsyncScheduler")
    public Scheduler scheduler() {
        // The thread cap is the larger of 8 and the processor count, so 4 cores give 8 threads and
        // 32 cores give 32. Up to 10,000 tasks may wait, and Reactor rejects any submission beyond
        // that.
        return Schedulers.newBoundedElastic(Math.max(8, Runtime.getRuntime().availableProcessors()), 
            10_000, "connection-async");
    }

    /**
     * Bounded elastic scheduler for monitoring.
     */
    @Bean("monitoringScheduler")
    public Scheduler monitoringScheduler() {
        // Same shape as the connection scheduler but with a floor of 16 threads.
        return Schedulers.newBoundedElastic(Math.max(16, Runtime.getRuntime().availableProcessors()), 
            10_000, "monitoring-async");
    }

    /**
     * Bounded scheduler. It can be used for blocking operations execution; its size is limited by the specified
     * values.
     */
    @Bean("connectorBlockingScheduler")
    public Scheduler blockingScheduler() {
        // A fixed cap of 100 threads, independent of hardware, so tasks that park threads on I/O
        // still have room.
        return Schedulers.newBoundedElastic(100, 10_000, "blocking-async");
    }

    /**
     * Bounded scheduler specific for primary replicas computation. It does not share its resources with other
     * bounded schedulers.
     */
    @Bean("primaryReplicasScheduler")
    public Scheduler primaryReplicasScheduler() {
        // Same limits as the blocking scheduler, but as a separate instance a backlog there cannot
        // occupy these threads.
        return Schedulers.newBoundedElastic(100, 10_000, "primary-replicas-async");
    }

    /**
     * Parallel scheduler. This scheduler can be used for CPU-intensive jobs.
     */
    @Bean("connectorParallelScheduler")
    public Scheduler parallelScheduler() {
        // Worker count is max(8, processors), and parallel workers are a fixed set rather than
        // grown on demand.
        return Schedulers.newParallel("parallel-async",
            Math.max(8, Runtime.getRuntime().availableProcessors()));
    }

    /**
     * Separate scheduler for SQL execution.
     */
    @Bean("sqlScheduler")
    public Scheduler sqlScheduler() {
        // Only 100 tasks may queue here, against 10,000 in the other bounded schedulers, so a SQL
        // backlog is rejected early instead of piling up.
        return Schedulers.newBoundedElastic(Math.max(16, Runtime.getRuntime().availableProcessors()),
            100, "sql-async");
    }

    /**
     * Same sizing as the SQL scheduler: a floor of 16 threads and a queue of 100 tasks.
     */
    @Bean("deploymentScheduler")
    public Scheduler deploymentScheduler() {
        return Schedulers.newBoundedElastic(Math.max(16, Runtime.getRuntime().availableProcessors()),
            100, "sql-async");
    }

    /**
     * Spring binds properties under the prefix onto the returned executor's setters, so
     * configuration can override the sizes set below.
     */
    @Bean(name = "metricSenderExecutorService")
    @ConfigurationProperties(prefix = "connector.metric-sender.thread-pool")
    public ExecutorService metricThreadPoolExecutor() {
        var threadsCnt = Runtime.getRuntime().availableProcessors();
        var batchQueueSize = 100;

        // With zero core threads, the first queued task starts one thread. More threads, up to the
        // processor count, are added only once the 100-slot queue is full, and after that the
        // oldest queued task is dropped. A zero keep-alive lets idle extra threads exit at once.
        return new ThreadPoolExecutor(
            0,
            threadsCnt,
            0,
            TimeUnit.MICROSECONDS,
            new ArrayBlockingQueue<>(batchQueueSize),
            new CustomizableThreadFactory("metric-sender-thread-"),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    @Bean("queryEventSenderScheduler")
    @ConfigurationProperties(prefix = "connector.query-event-sender.task-scheduler")
    public ThreadPoolTaskScheduler queryEventScheduler() {
        // The pool size has a floor of 8. Removing tasks on cancel takes cancelled delayed sends
        // out of the queue immediately instead of leaving them until their delay elapses.
        ThreadPoolTaskScheduler taskScheduler =  new ThreadPoolTaskScheduler();

        taskScheduler.setThreadNamePrefix("query-event-sender-thread-");
        taskScheduler.setPoolSize(
            Math.max(8, Runtime.getRuntime().availableProcessors()));

        taskScheduler.setRemoveOnCancelPolicy(true);

        return taskScheduler;
    }

    @Bean(name = "actionExecutorService")
    @ConfigurationProperties(prefix = "connector.action.thread-pool")
    public ExecutorService actionThreadPoolExecutor() {
        var threadsCnt = Runtime.getRuntime().availableProcessors();
        var batchQueueSize = 100;

        // Core equals maximum, so this is a fixed pool of one thread per processor and the
        // keep-alive never applies. When the 100-slot queue is full, the oldest waiting task is
        // dropped to make room.
        return new ThreadPoolExecutor(
            threadsCnt,
            threadsCnt,
            0,
            TimeUnit.MICROSECONDS,
            new ArrayBlockingQueue<>(batchQueueSize),
            new CustomizableThreadFactory("action-thread-"),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    @Bean(name = "heartbeatExecutorService")
    @ConfigurationProperties(prefix = "connector.heartbeat.thread-pool")
    public ExecutorService heartbeatThreadPoolExecutor(
        @Value("${connector.heartbeat.thread-pool-size:5}") Integer poolSize
    ) {
        // poolSize is 5 when the property is absent. The unbounded queue means heartbeat tasks
        // wait rather than being rejected for lack of space.
        return new ThreadPoolExecutor(
            poolSize,
            poolSize,
            0,
            TimeUnit.MICROSECONDS,
            new LinkedBlockingQueue<>(),
            new CustomizableThreadFactory("heartbeat-thread-"));
    }

    @Bean(name = "eventSenderExecutorService")
    public ExecutorService eventSenderExecutorService() {
        // One thread and a one-slot queue: at most one send runs and one waits, and a newer
        // submission replaces the waiting one, so only the latest pending event is kept.
        return new ThreadPoolExecutor(
            1,
            1,
            0,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(1),
            new CustomizableThreadFactory("event-sender-thread-"),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    }
}
