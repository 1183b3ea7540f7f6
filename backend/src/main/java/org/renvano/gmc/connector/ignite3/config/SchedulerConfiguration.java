/*
 * Builds the named thread pools that the connector's reactive and blocking work runs on, each bean
 * picked by its qualifier name. Reactor bounded-elastic schedulers cap both threads and queued
 * tasks, and the parallel scheduler keeps a fixed set of workers. The ExecutorService and
 * task-scheduler beans also carry @ConfigurationProperties, so Spring binds any matching
 * properties onto the returned pool's setters and can override the sizes coded here.
 */
package org.renvano.gmc.connector.ignite3.config;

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

@Configuration
public class SchedulerConfiguration {
    @Bean("connectionAsyncScheduler")
    public Scheduler scheduler() {
        // The thread cap is the larger of 8 and the CPU count: 4 CPUs give 8 threads, 32 CPUs give
        // 32. Tasks beyond the thread cap wait in the 10000-task queue.
        return Schedulers.newBoundedElastic(Math.max(8, Runtime.getRuntime().availableProcessors()), 10000, "connection-async");
    }

    @Bean("monitoringScheduler")
    public Scheduler monitoringScheduler() {
        return Schedulers.newBoundedElastic(Math.max(16, Runtime.getRuntime().availableProcessors()), 10000, "monitoring-async");
    }

    @Bean("connectorBlockingScheduler")
    public Scheduler blockingScheduler() {
        // A fixed cap of 100 threads, independent of CPU count, so many blocking calls can wait at
        // the same time.
        return Schedulers.newBoundedElastic(
                100,
                10000,
                "blocking-async"
        );
    }

    @Bean("primaryReplicasScheduler")
    public Scheduler primaryReplicasScheduler() {
        return Schedulers.newBoundedElastic(
                100,
                10000,
                "primary-replicas-async"
        );
    }

    @Bean("connectorParallelScheduler")
    public Scheduler parallelScheduler() {
        return Schedulers.newParallel(
                "parallel-async",
                Math.max(8, Runtime.getRuntime().availableProcessors())
        );
    }

    @Bean("sqlScheduler")
    public Scheduler sqlScheduler() {
        // The queue cap is 100 rather than 10000, so Reactor rejects SQL tasks much sooner once
        // all threads are busy.
        return Schedulers.newBoundedElastic(
                Math.max(16, Runtime.getRuntime().availableProcessors()),
                100,
                "sql-async"
        );
    }

    @Bean("deploymentScheduler")
    public Scheduler deploymentScheduler() {
        return Schedulers.newBoundedElastic(
                Math.max(16, Runtime.getRuntime().availableProcessors()),
                100,
                "sql-async"
        );
    }

    @Bean(name = "metricSenderExecutorService")
    @ConfigurationProperties(prefix = "connector.metric-sender.thread-pool")
    public ExecutorService metricThreadPoolExecutor() {
        int threadsCnt = Runtime.getRuntime().availableProcessors();
        int batchQueueSize = 100;

        // With zero core threads and a bounded queue, a task is queued first and extra threads
        // start only once the 100-slot queue is full. A zero keep-alive makes idle extra threads
        // exit at once.
        return new ThreadPoolExecutor(
                0,
                threadsCnt,
                0, TimeUnit.MICROSECONDS,
                new ArrayBlockingQueue<>(batchQueueSize),
                new CustomizableThreadFactory("metric-sender-thread-"),
                new ThreadPoolExecutor.DiscardOldestPolicy()
        );
    }

    @Bean("queryEventSenderScheduler")
    @ConfigurationProperties(prefix = "connector.query-event-sender.task-scheduler")
    public ThreadPoolTaskScheduler queryEventScheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setThreadNamePrefix("query-event-sender-thread-");
        scheduler.setPoolSize(Math.max(8, Runtime.getRuntime().availableProcessors()));
        // Cancelled tasks are removed from the work queue at once instead of waiting there until
        // their scheduled time.
        scheduler.setRemoveOnCancelPolicy(true);
        return scheduler;
    }

    @Bean(name = "actionExecutorService")
    @ConfigurationProperties(prefix = "connector.action.thread-pool")
    public ExecutorService actionThreadPoolExecutor() {
        int threadsCnt = Runtime.getRuntime().availableProcessors();
        int batchQueueSize = 100;

        // Core and max sizes are equal, so the pool stays at the CPU count. It shares the metric
        // pool's 100-slot queue and drop-oldest rule.
        return new ThreadPoolExecutor(
                threadsCnt,
                threadsCnt,
                0, TimeUnit.MICROSECONDS,
                new ArrayBlockingQueue<>(batchQueueSize),
                new CustomizableThreadFactory("action-thread-"),
                new ThreadPoolExecutor.DiscardOldestPolicy()
        );
    }

    @Bean(name = "heartbeatExecutorService")
    @ConfigurationProperties(prefix = "connector.heartbeat.thread-pool")
    public ExecutorService heartbeatThreadPoolExecutor(@Value("${connector.heartbeat.thread-pool-size:5}") Integer poolSize) {
        // The queue is unbounded, so tasks are never rejected; they wait for one of the poolSize
        // threads, which defaults to 5.
        return new ThreadPoolExecutor(
                poolSize,
                poolSize,
                0, TimeUnit.MICROSECONDS,
                new LinkedBlockingQueue<>(),
                new CustomizableThreadFactory("heartbeat-thread-")
        );
    }
}
