/*
 * Defines a Spring bean, registered under the name held in TABLE_SIZE_LIMITER_EXECUTOR, that is a
 * fixed-size thread pool with a bounded queue. The class also turns on Spring Data web support.
 */
package org.renvano.gmc.config;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.web.config.EnableSpringDataWebSupport;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@EnableSpringDataWebSupport
@Configuration
public class GccConfiguration {
    /** Table size limiter executor. */
    public static final String TABLE_SIZE_LIMITER_EXECUTOR = "tableSizeLimiterExecutor";

    /**
     * The pool size defaults to 2 and the queue capacity to 10 when the properties are absent.
     */
    @Bean(TABLE_SIZE_LIMITER_EXECUTOR)
    @ConfigurationProperties(prefix = "control.table-size-limiter.thread-pool")
    public ThreadPoolTaskExecutor wsSessionProlongThreadPoolExecutor(
        @Value("${control.table-size-limiter.thread-pool-size:2}") Integer poolSize,
        @Value("${control.table-size-limiter.thread-pool.queue-capacity:10}") Integer queueCapacity
    ) {
        ThreadPoolTaskExecutor pool = new ThreadPoolTaskExecutor();

        pool.setCorePoolSize(poolSize);
        // Core and max sizes are equal, so the pool never grows past poolSize threads.
        pool.setMaxPoolSize(poolSize);
        pool.setQueueCapacity(queueCapacity);
        // When all threads are busy and the queue is full, new tasks are dropped without any
        // exception to the caller.
        pool.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
        pool.setThreadGroupName("TableSizeLimiter-");
        
        pool.initialize();

        return pool;
    }
}
