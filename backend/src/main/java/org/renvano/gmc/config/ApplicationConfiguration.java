/*
 * Central Spring wiring for the backend. It builds the thread pools and schedulers that metric,
 * trace, compute, query and WebSocket session code runs on, plus the debouncers for cache updates.
 * It also sets up web plumbing: password encoding, CSRF cookies, validation messages, locale and
 * HTTP message converters. Pool sizes and queue capacities come from optional properties and fall
 * back to the class constants when those are absent. As a listener for the web server start event,
 * it fills in the application's base URL once the port is known, and baseUrl() returns that URL to
 * callers.
 */
package org.renvano.gmc.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.ignite.internal.util.lang.GridFunc;
import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.debouncer.DebouncingExecutor;
import org.renvano.gmc.debouncer.impl.TrailingEdgeDebouncingExecutor;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.repository.ClusterSessionRepository;
import org.renvano.gmc.service.ClusterSessionService;
import org.renvano.gmc.service.SessionClusterMapping;
import org.renvano.gmc.services.filewatcher.FileWatcher;
import org.renvano.gmc.services.filewatcher.PollingFileWatcher;
import org.renvano.gmc.services.ratelimiter.WebsocketRateSessionService;
import org.renvano.gmc.utils.thread.ThreadPoolClusterIdRunnableExecutor;
import org.renvano.gmc.web.socket.WebSocketProperties;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ApplicationEventMulticaster;
import org.springframework.context.event.SimpleApplicationEventMulticaster;
import org.springframework.data.web.config.EnableSpringDataWebSupport;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.protobuf.ProtobufHttpMessageConverter;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.i18n.FixedLocaleResolver;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Application configuration
 */
@Configuration
@EnableSpringDataWebSupport
public class ApplicationConfiguration implements WebMvcConfigurer, ApplicationListener<WebServerInitializedEvent> {
    public static final String METRIC_THREAD_POOL_EXECUTOR = "saveMetricThreadPoolExecutor";

    public static final String PULL_SENDER_METRIC_THREAD_POOL_EXECUTOR = "sendPullToClusterThreadPoolExecutor";

    /** Bean name for Thread pool used in trace sender */
    public static final String TRACE_THREAD_POOL_EXECUTOR = "traceThreadPoolExecutor";

    /** Bean name for Thread pool used in task ws session */
    public static final String COMPUTE_THREAD_POOL_EXECUTOR = "taskSessionThreadPoolExecutor";

    /** Bean name for Thread pool used in query ws session */
    public static final String QUERY_THREAD_POOL_EXECUTOR = "querySessionThreadPoolExecutor";

    public static final String WS_SESSION_PROLONG_THREAD_POOL_EXECUTOR = "wsSessionProlongThreadPoolExecutor";

    public static final String WS_SESSION_COUNTER_THREAD_POOL_EXECUTOR = "wsSessionCounterThreadPoolExecutor";

    /**
     * Bean name of the scheduler that both cache debouncers below run on.
     */
    public static final String CACHE_CONTROLLER_SCHEDULED_THREAD_POOL_EXECUTOR =
        "cacheControllerScheduledThreadPoolExecutor";

    /** Cache Info debouncing executor used to debounce cache info updates notifications */
    public static final String CACHE_INFO_DEBOUNCER = "cacheInfoDebouncer";

    /** Cache Info debouncing executor used to debounce cache meta (sql fields) info updates notifications */
    public static final String CACHE_META_DEBOUNCER = "cacheMetaDebouncer";

    /** Default thread pool size. */
    private static final int DEFAULT_THREAD_POOL_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors());

    /**
     * Trace, compute and query pools default to two threads each, fewer than the CPU-based default
     * the other pools use.
     */
    private static final int DEFAULT_TRACE_THREAD_POOL_SIZE = 2;

    private static final int DEFAULT_COMPUTE_THREAD_POOL_SIZE = 2;

    private static final int DEFAULT_QUERY_THREAD_POOL_SIZE = 2;

    /**
     * Default queue length for every bounded pool here; once the threads and this queue are full,
     * DiscardPolicy silently drops new tasks.
     */
    private static final int DEFAULT_THREAD_POOL_QUEUE_CAPACITY = 10000;

    /**
     * Chooses between the https and http schemes when the base URL is derived.
     */
    @Value("${server.ssl.enabled:false}")
    private Boolean sslEnabled;

    /**
     * Host part of the derived base URL; localhost when server.address is unset.
     */
    @Value("${server.address:localhost}")
    private String host;

    /**
     * Null unless control.base-url is set; it is volatile because the startup event writes it
     * while other threads read it through baseUrl().
     */
    @Value("${control.base-url:#{null}}")
    private volatile String baseUrl;

    /** {@inheritDoc} */
    @Override public void onApplicationEvent(WebServerInitializedEvent evt) {
        // A URL is derived only when none was configured, and an empty value counts as missing.
        // For example, with SSL off, the default host and a server bound to port 8080, the result
        // has the http scheme, host localhost and port 8080. The port comes from the running
        // server, so it reflects the port actually bound.
        if (F.isEmpty(baseUrl))
            baseUrl = UriComponentsBuilder.newInstance()
                .scheme(sslEnabled ? "https" : "http")
                .host(host)
                .port(evt.getWebServer().getPort())
                .build()
                .toUriString();
    }

    /**
     * @return URL of the current GMC application.
     */
    public String baseUrl() {
        // Before the web server has started, this returns only the configured value, which may be
        // null.
        return baseUrl;
    }

    /**
     * Our passwords will be BCrypt encoded
     */
    @Bean
    public PasswordEncoder passwordEncoder() {
        // BCrypt salts each hash, so one password encodes differently each time and must be
        // checked with matches() instead of comparing encoded strings.
        return new BCryptPasswordEncoder();
    }

    /**
     * Simple event multicaster that will publish all events on the given task executor
     */
    @Bean(name = "applicationEventMulticaster")
    public ApplicationEventMulticaster simpleApplicationEventMulticaster() {
        SimpleApplicationEventMulticaster evtMulticaster = new SimpleApplicationEventMulticaster();
        // With an executor set, listeners run asynchronously on that pool rather than on the
        // publishing thread, so publishEvent can return before listeners finish.
        evtMulticaster.setTaskExecutor(getThreadPoolTaskExecutor());

        return evtMulticaster;
    }

    @Bean
    public Clock clock() {
        // Shared UTC clock; ClusterSessionService below receives it as a constructor argument.
        return Clock.systemUTC();
    }

    private Executor getThreadPoolTaskExecutor() {
        ThreadPoolTaskExecutor pool = new ThreadPoolTaskExecutor();
        // Core size is max(8, processors), e.g. 8 on a 4-core host and 16 on a 16-core host. With
        // the executor's default unbounded queue, extra events wait rather than adding threads.
        pool.setCorePoolSize(Math.max(8, Runtime.getRuntime().availableProcessors()));
        // Called explicitly because this executor is not a bean, so Spring never runs its
        // initialization callback.
        pool.initialize();

        return pool;
    }

    @Bean(name = METRIC_THREAD_POOL_EXECUTOR)
    public ThreadPoolTaskExecutor saveMetricThreadPoolExecutor(
        @Value("${control.metric.collector.thread-pool-size:#{null}}") Integer metricThreadPoolSize) {
        ThreadPoolTaskExecutor pool = new ThreadPoolTaskExecutor();
        // Falls back to max(2, processors), e.g. 2 on one core and 8 on eight cores. Only the core
        // size is set, and with the default unbounded queue the pool does not grow past it.
        pool.setCorePoolSize(metricThreadPoolSize != null ? metricThreadPoolSize : DEFAULT_THREAD_POOL_SIZE);
        pool.initialize();

        return pool;
    }

    @Bean(name = PULL_SENDER_METRIC_THREAD_POOL_EXECUTOR)
    public ThreadPoolTaskExecutor sendPullToClusterThreadPoolExecutor(
        @Value("${control.metric.collector.sender-thread-pool-size:#{null}}") Integer sndMetricThreadPoolSize) {
        ThreadPoolTaskExecutor pool = new ThreadPoolTaskExecutor();
        // Same sizing rule as the metric pool, driven by its own sender property.
        pool.setCorePoolSize(sndMetricThreadPoolSize != null ? sndMetricThreadPoolSize : DEFAULT_THREAD_POOL_SIZE);
        pool.initialize();

        return pool;
    }

    /*
        Used by:
            * TaskScheduler
            * @Scheduled
    */
    @Bean(name = "taskScheduler")
    public TaskScheduler taskScheduler() {
        // Not initialized here; as a bean, it is initialized by Spring through its
        // InitializingBean callback.
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setThreadNamePrefix("TaskScheduler-");
        // Same minimum of 8 threads as the event multicaster pool.
        scheduler.setPoolSize(Math.max(8, Runtime.getRuntime().availableProcessors()));
        // Cancelled scheduled tasks leave the work queue immediately rather than lingering until
        // their trigger time.
        scheduler.setRemoveOnCancelPolicy(true);

        return scheduler;
    }

    @Bean(name = TRACE_THREAD_POOL_EXECUTOR)
    @ConfigurationProperties(prefix = "control.trace.thread-pool")
    public ThreadPoolTaskExecutor traceThreadPoolExecutor(
        @Value("${control.trace.thread-pool-size:#{null}}") Integer poolSize,
        @Value("${control.trace.thread-pool.queue-capacity:#{null}}") Integer queueCapacity,
        WebsocketRateSessionService websocketRateSesSrvc) {
        // Trace, compute and query pools all use this executor subclass, built with the WebSocket
        // rate session service.
        ThreadPoolTaskExecutor pool = new ThreadPoolClusterIdRunnableExecutor(websocketRateSesSrvc);
        // Core and max sizes are equal, so the pool is fixed. With no properties that means 2
        // threads and up to 10000 queued tasks; a 10003rd task submitted while all are still
        // pending is dropped.
        pool.setCorePoolSize(poolSize != null ? poolSize : DEFAULT_TRACE_THREAD_POOL_SIZE);
        pool.setMaxPoolSize(poolSize != null ? poolSize : DEFAULT_TRACE_THREAD_POOL_SIZE);
        pool.setQueueCapacity(queueCapacity != null ? queueCapacity : DEFAULT_THREAD_POOL_QUEUE_CAPACITY);
        pool.setThreadGroupName("Trace-");
        // Task will be discarded when pool is full
        pool.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());

        pool.initialize();

        return pool;
    }

    @Bean(name = COMPUTE_THREAD_POOL_EXECUTOR)
    @ConfigurationProperties(prefix = "control.compute.thread-pool")
    public ThreadPoolTaskExecutor computeThreadPoolExecutor(
        @Value("${control.compute.thread-pool-size:#{null}}") Integer poolSize,
        @Value("${control.compute.thread-pool.queue-capacity:#{null}}") Integer queueCapacity,
        WebsocketRateSessionService websocketRateSesSrvc) {
        // Same fixed-size, drop-on-overflow layout as the trace pool, configured by the
        // control.compute properties.
        ThreadPoolTaskExecutor pool = new ThreadPoolClusterIdRunnableExecutor(websocketRateSesSrvc);
        pool.setCorePoolSize(poolSize != null ? poolSize : DEFAULT_COMPUTE_THREAD_POOL_SIZE);
        pool.setMaxPoolSize(poolSize != null ? poolSize : DEFAULT_COMPUTE_THREAD_POOL_SIZE);
        pool.setQueueCapacity(queueCapacity != null ? queueCapacity : DEFAULT_THREAD_POOL_QUEUE_CAPACITY);
        // Task will be discarded when pool is full
        pool.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());

        pool.setThreadGroupName("Compute-");
        pool.initialize();

        return pool;
    }

    @Bean(name = QUERY_THREAD_POOL_EXECUTOR)
    @ConfigurationProperties(prefix = "control.query.thread-pool")
    public ThreadPoolTaskExecutor queryThreadPoolExecutor(
        @Value("${control.query.thread-pool-size:#{null}}") Integer poolSize,
        @Value("${control.query.thread-pool.queue-capacity:#{null}}") Integer queueCapacity,
        WebsocketRateSessionService websocketRateSesSrvc) {
        // Same fixed-size, drop-on-overflow layout as the trace pool, configured by the
        // control.query properties.
        ThreadPoolTaskExecutor pool = new ThreadPoolClusterIdRunnableExecutor(websocketRateSesSrvc);
        pool.setCorePoolSize(poolSize != null ? poolSize : DEFAULT_QUERY_THREAD_POOL_SIZE);
        pool.setMaxPoolSize(poolSize != null ? poolSize : DEFAULT_QUERY_THREAD_POOL_SIZE);
        pool.setQueueCapacity(queueCapacity != null ? queueCapacity : DEFAULT_THREAD_POOL_QUEUE_CAPACITY);
        // Task will be discarded when pool is full
        pool.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());

        pool.setThreadGroupName("Query-");
        pool.initialize();

        return pool;
    }

    @Bean(name = WS_SESSION_PROLONG_THREAD_POOL_EXECUTOR)
    @ConfigurationProperties(prefix = "control.ws-session-prolong.thread-pool")
    public ThreadPoolTaskExecutor wsSessionProlongThreadPoolExecutor(
        @Value("${control.ws-session-prolong.thread-pool-size:#{null}}") Integer poolSize,
        @Value("${control.ws-session-prolong.thread-pool.queue-capacity:#{null}}") Integer queueCapacity) {
        // A plain executor without the rate session service, defaulting to the CPU-based size
        // rather than 2.
        ThreadPoolTaskExecutor pool = new ThreadPoolTaskExecutor();
        pool.setCorePoolSize(poolSize != null ? poolSize : DEFAULT_THREAD_POOL_SIZE);
        pool.setMaxPoolSize(poolSize != null ? poolSize : DEFAULT_THREAD_POOL_SIZE);
        pool.setQueueCapacity(queueCapacity != null ? queueCapacity : DEFAULT_THREAD_POOL_QUEUE_CAPACITY);
        // Task will be discarded when pool is full
        pool.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());

        pool.setThreadGroupName("WsSessionProlong-");
        pool.initialize();

        return pool;
    }

    @Bean(name = WS_SESSION_COUNTER_THREAD_POOL_EXECUTOR)
    @ConfigurationProperties(prefix = "control.ws-session-counter.thread-pool")
    public ThreadPoolTaskExecutor wsSessionCounterThreadPoolExecutor(
        @Value("${control.ws-session-counter.thread-pool-size:#{null}}") Integer poolSize,
        @Value("${control.ws-session-counter.thread-pool.queue-capacity:#{null}}") Integer queueCapacity) {
        // Built like the prolong pool: fixed size, CPU-based default, bounded queue, and overflow
        // tasks dropped.
        ThreadPoolTaskExecutor pool = new ThreadPoolTaskExecutor();
        pool.setCorePoolSize(poolSize != null ? poolSize : DEFAULT_THREAD_POOL_SIZE);
        pool.setMaxPoolSize(poolSize != null ? poolSize : DEFAULT_THREAD_POOL_SIZE);
        pool.setQueueCapacity(queueCapacity != null ? queueCapacity : DEFAULT_THREAD_POOL_QUEUE_CAPACITY);
        // Task will be discarded when pool is full
        pool.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());

        pool.setThreadGroupName("WsSessionCounter-");
        pool.initialize();

        return pool;
    }

    @Bean(name = CACHE_CONTROLLER_SCHEDULED_THREAD_POOL_EXECUTOR)
    public ThreadPoolTaskScheduler cacheDebouncerTaskScheduler(
        @Value("${control.cache-info-debouncing-executor.thread-pool-size:#{null}}") Integer poolSize) {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        // Defaults to max(2, processors) threads, shared by the cache info and cache meta
        // debouncers.
        scheduler.setPoolSize(poolSize != null ? poolSize : DEFAULT_THREAD_POOL_SIZE);
        scheduler.setThreadNamePrefix("CacheControllerDebouncer-");
        // Daemon threads do not keep the JVM running on their own.
        scheduler.setDaemon(true);
        // On shutdown, already submitted tasks may finish, with the wait capped at 10 seconds.
        scheduler.setWaitForTasksToCompleteOnShutdown(true);
        scheduler.setAwaitTerminationSeconds(10);
        // Must be initialized here because the debouncer beans call getScheduledExecutor() while
        // they are built, and that call requires an initialized scheduler.
        scheduler.initialize();

        return scheduler;
    }

    @Bean(name = CACHE_INFO_DEBOUNCER)
    public DebouncingExecutor<UUID> cacheInfoDebouncingExecutor(
        @Value("${control.cache-info-debouncing-executor.debounce-delay:1s}") Duration debounceDelay,
        @Qualifier(CACHE_CONTROLLER_SCHEDULED_THREAD_POOL_EXECUTOR) ThreadPoolTaskScheduler scheduler) {
        // Debouncer keyed by UUID, with a 1 second delay unless configured otherwise, running on
        // the shared cache controller scheduler.
        return new TrailingEdgeDebouncingExecutor<>(debounceDelay, scheduler.getScheduledExecutor());
    }

    @Bean(name = CACHE_META_DEBOUNCER)
    public DebouncingExecutor<UUID> cacheMetaDebouncingExecutor(
        @Value("${control.cache-meta-debouncing-executor.debounce-delay:1s}") Duration debounceDelay,
        @Qualifier(CACHE_CONTROLLER_SCHEDULED_THREAD_POOL_EXECUTOR) ThreadPoolTaskScheduler scheduler) {
        // A separate instance with its own delay property, so cache meta notifications are
        // debounced apart from cache info ones while sharing the same scheduler threads.
        return new TrailingEdgeDebouncingExecutor<>(debounceDelay, scheduler.getScheduledExecutor());
    }

    @Bean
    public LocaleResolver localeResolver() {
        // Every request resolves to Locale.US whatever its Accept-Language header says.
        return new FixedLocaleResolver(Locale.US);
    }

    @Bean
    public CsrfTokenRepository csrfTokenRepository() {
        // withHttpOnlyFalse lets browser scripts read the CSRF cookie, so a client can copy the
        // token into a request header.
        return CookieCsrfTokenRepository.withHttpOnlyFalse();
    }

    /** {@inheritDoc} */
    @Override @Bean
    public LocalValidatorFactoryBean getValidator() {
        LocalValidatorFactoryBean bean = new LocalValidatorFactoryBean();
        // Because this overrides the WebMvcConfigurer validator, @Valid controller arguments also
        // resolve their constraint messages through GmcMessageSource.
        bean.setValidationMessageSource(GmcMessageSource.getMessageSource());

        return bean;
    }

    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder restTemplateBuilder) {
        // Built from Spring Boot's builder so Boot's auto-configured customizations and converters
        // apply.
        return restTemplateBuilder.build();
    }

    @Bean
    public MappingJackson2HttpMessageConverter octetStreamJsonConverter(ObjectMapper objMapper) {
        MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter(objMapper);

        // The application ObjectMapper also handles application/octet-stream bodies as JSON, so a
        // JSON payload sent with that content type still binds.
        converter.setSupportedMediaTypes(GridFunc.asList(
            new MediaType("application", "json"),
            new MediaType("application", "octet-stream")));

        return converter;
    }

    @Override public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        // Appended after the existing converters, so protobuf is chosen only when no earlier
        // converter handles the type and media type.
        converters.add(new ProtobufHttpMessageConverter());
    }

    @Bean
    public FileWatcher pollingFileWatcher() throws Exception {
        // The throws clause lets a checked failure while constructing the watcher fail bean
        // creation and stop startup.
        return new PollingFileWatcher();
    }

    /**
     * @return {@link ClusterSessionService} implementation to be used.
     */
    @Bean
    public ClusterSessionService clusterSessionService(
        SessionClusterMapping sesClusterMapping,
        ClusterSessionRepository repo,
        Clock clock,
        WebSocketProperties wsProps) {

        // The last flag tells whether an external broker relay is configured
        return new ClusterSessionService(sesClusterMapping, repo, clock, wsProps.getBrokerRelay() != null);
    }
}
