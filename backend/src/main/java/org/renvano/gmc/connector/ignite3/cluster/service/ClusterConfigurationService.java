/*
 * Reads and writes an Ignite 3 cluster's configuration through its REST client and builds the
 * monitoring configuration that the connector pushes to that cluster. Each config reader fetches
 * one configuration path and maps it; on any error it logs and falls back to an empty object,
 * while the version, state and license calls pass errors through. A monitoring update first
 * fetches the node version, then renders the metrics and eventlog SpEL templates with
 * version-dependent property names, merges the HOCON results into one JSON string and sends it
 * through updateConfig. The templates are parsed once in setEnvironment, so that callback must run
 * before any monitoring call.
 */
package org.renvano.gmc.connector.ignite3.cluster.service;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.rest.client.model.ClusterState;
import org.apache.ignite.rest.client.model.NodeVersion;
import org.apache.ignite3.internal.eventlog.api.IgniteEventType;
import org.apache.ignite3.table.mapper.Mapper;
import org.renvano.gmc.annotation.URL;
import org.renvano.gmc.api.client.connector.ignite3.message.AttachClusterRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.UpdateMonitoringConfigurationRequest;
import org.renvano.gmc.connector.client.rest.Ignite3Client;
import org.renvano.gmc.connector.client.util.ErrorUtils;
import org.renvano.gmc.connector.gg9.cluster.dto.EncryptionConfiguration;
import org.renvano.gmc.connector.gg9.cluster.dto.LicenseInfo;
import org.renvano.gmc.connector.gg9.cluster.dto.LicenseView;
import org.renvano.gmc.connector.ignite3.cluster.dto.SecurityConfiguration;
import org.renvano.gmc.connector.ignite3.cluster.mapper.ConfigurationMapper;
import org.renvano.gmc.connector.ignite3.eventlog.config.WebhookSinkConfiguration;
import org.renvano.gmc.connector.ignite3.eventlog.dto.EventlogChannelConfiguration;
import org.renvano.gmc.connector.ignite3.metric.config.MetricExporterConfiguration;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.expression.MapAccessor;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertyResolver;
import org.springframework.core.io.Resource;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 * Cluster configuration service.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class ClusterConfigurationService implements EnvironmentAware {
    /**
     * getMetricExportersConfig accepts an exporter only when its name equals this value and its
     * exporter type equals CC_EXPORTER_TYPE; a match on one of them alone is not enough.
     */
    public static final String CC_EXPORTER_NAME = "cc_exporter";

    public static final String CC_EXPORTER_TYPE = "otlp";

    /**
     * getEventlogChannelConfig selects the eventlog channel whose name equals this value exactly.
     */
    public static final String RUNNING_QUERIES_CHANNEL_NAME =  "cc_running_queries_channel";

    /**
     * These two event types are added to the eventlog event set only when running-queries
     * monitoring is present and enabled.
     */
    public static final Collection<String> RUNNING_QUERIES_EVENT_TYPES =
        List.of(IgniteEventType.QUERY_STARTED.name(), IgniteEventType.QUERY_FINISHED.name());


    private static final Mapper<LicenseView> LICENSE_MAPPER = Mapper.builder(LicenseView.class)
        .map("limitsCfg", "LIMITS", "features", "FEATURES", "edition", "EDITION")
        .build();

    protected static Expression expression;

    private final ClusterConnectionService connectionSrvc;
    private final ConfigurationMapper configurationMapper;
    @Qualifier("connectorBlockingScheduler")
    private final Scheduler blockingScheduler;
    /**
     * Supplies the batch size and send frequency that go into the eventlog template properties.
     */
    private final WebhookSinkConfiguration webhookSinkCfg;

    /**
     * MapAccessor lets template expressions read Map keys as properties. Because the root object
     * is a map holding one key, exporter, a template reads a value such as baseUrl as
     * exporter.baseUrl.
     */
    private final EvaluationContext evalCtx = SimpleEvaluationContext.forPropertyAccessors(new MapAccessor()).build();
    @URL
    @Value("${connector.base-url:#{null}}")
    protected String baseUrl;
    @Value("${connector.configuration.templates.metrics:classpath:templates/configuration/metrics.conf}")
    private Resource metricsTemplateRsrc;
    @Value("${connector.configuration.templates.running-queries:classpath:templates/configuration/running-queries.conf}")
    private Resource runningQueriesTemplateRsrc;

    /**
     * Both fields stay null until setEnvironment runs; a monitoring call made before then would
     * fail when it evaluates them.
     */
    private Expression metricsExpression;
    private Expression runningQueriesExpression;

    /** {@inheritDoc} */
    @SneakyThrows
    @Override public void setEnvironment(Environment env) {
        // Spring property placeholders are resolved first. Placeholders it cannot resolve are left
        // unchanged, and the SpEL template parser then evaluates those ${...} sections against the
        // exporter map. With @SneakyThrows, an IOException from loading a template is rethrown
        // without being declared.
        metricsExpression = new SpelExpressionParser().parseExpression(loadTemplate(metricsTemplateRsrc, env),
            new TemplateParserContext("${", "}"));

        runningQueriesExpression = new SpelExpressionParser().parseExpression(loadTemplate(runningQueriesTemplateRsrc, env),
            new TemplateParserContext("${", "}"));
    }

    /**
     * Any failure, whether in the request or in the mapping, is logged and replaced with an empty
     * SecurityConfiguration, so this Mono does not signal an error.
     */
    public Mono<SecurityConfiguration> getSecurityConfig(final Ignite3Client client) {
        return client.getClusterConfigurationApi().getClusterConfigurationByPath("ignite.security")
            .map(configurationMapper::mapToSecurityConfig)
            .onErrorResume(e -> {
                log.warn("Failed to get security config", e);

                return Mono.just(SecurityConfiguration.builder().build());
            });
    }

    public Mono<EncryptionConfiguration> getEncryptionConfig(final Ignite3Client client) {
        return client.getClusterConfigurationApi().getClusterConfigurationByPath("ignite.encryption")
                .map(configurationMapper::mapToEncryptionConfig)
                .onErrorResume(e -> {
                    log.warn("Failed to get encryption config", e);

                    return Mono.just(EncryptionConfiguration.builder().build());
                });
    }

    /**
     * single(EMPTY) emits EMPTY when no exporter matches. With two or more matches it signals an
     * error, and onErrorResume also turns that into EMPTY.
     */
    public Mono<MetricExporterConfiguration> getMetricExportersConfig(final Ignite3Client client) {
        return client.getClusterConfigurationApi().getClusterConfigurationByPath("ignite.metrics")
            .map(configurationMapper::mapToMetricExporters)
            .flatMapMany(Flux::fromIterable)
            .filter(exporter -> exporter.getExporterName().equals(CC_EXPORTER_TYPE)
                && exporter.getName().equals(CC_EXPORTER_NAME))
            .single(MetricExporterConfiguration.EMPTY)
            .onErrorResume(e -> {
                log.warn("Failed to get metric exporter config", e);

                return Mono.just(MetricExporterConfiguration.EMPTY);
            });
    }

    /**
     * As with the metric exporters, no match or more than one channel with this name yields EMPTY,
     * as does a failed request.
     */
    public Mono<EventlogChannelConfiguration> getEventlogChannelConfig(final Ignite3Client client) {
        return client.getClusterConfigurationApi().getClusterConfigurationByPath("ignite.eventlog")
            .map(configurationMapper::mapToEventlogSinks)
            .flatMapMany(Flux::fromIterable)
            .filter(exporter -> exporter.getName().equals(RUNNING_QUERIES_CHANNEL_NAME))
            .single(EventlogChannelConfiguration.EMPTY)

            .onErrorResume(e -> {
                log.warn("Failed to eventlog sinks config ", e);

                return Mono.just(EventlogChannelConfiguration.EMPTY);
            });
    }

    /**
     * This call has no fallback, so a failed request reaches the subscriber as an error.
     */
    public Mono<ClusterState> getClusterState(final Ignite3Client client) {
        return client.getManagementApi()
            .clusterState();
    }

    public Mono<String> getNodeVersion(final Ignite3Client client) {
        return client.getNodeManagementApi()
            .nodeVersion()
            .map(NodeVersion::getVersion);
    }

    /**
     * Builds the client from the attach request and credentials rather than from a cluster id,
     * then delegates to the client overload.
     */
    public Mono<Boolean> isGG9Cluster(AttachClusterRequest attachRequest, String credentials) {
        Ignite3Client client = connectionSrvc.nonCacheableClient(attachRequest, credentials);

        return isGG9Cluster(client);
    }

    /**
     * The product string reported by the node is compared with a fixed name, ignoring case. If the
     * product is null, map emits nothing and the Mono completes empty.
     */
    public Mono<Boolean> isGG9Cluster(final Ignite3Client client) {
        return client.getNodeManagementApi()
            .nodeVersion()
            .map(NodeVersion::getProduct)
            .map("RenvaNo"::equalsIgnoreCase);
    }

    public Mono<LicenseInfo> getLicenseInfo(AttachClusterRequest attachRequest, String credentials) {
        Ignite3Client client = connectionSrvc.nonCacheableClient(attachRequest, credentials);

        return getLicenseInfo(client);
    }

    /**
     * Errors from the license request pass through unchanged; no default value is supplied here.
     */
    public Mono<LicenseInfo> getLicenseInfo(final Ignite3Client ignite3Client) {
        return ignite3Client.getLicenseApi()
            .id()
            .map(configurationMapper::mapToLicense);
    }

    /**
     * Get current configuration.
     *
     * @param clusterId cluster id.
     * @param authHdr authentication header value.
     */
    public Mono<String> getConfig(UUID clusterId, @Nullable String authHdr) {
        // Returns the cluster configuration body as a raw string, without parsing it.
        return ErrorUtils.withDefaultErrorHandler(
            connectionSrvc.getOrCreateClient(clusterId, authHdr)
                .getClusterConfigurationApi().getClusterConfigurationWithResponseSpec()
        ).bodyToMono(String.class);
    }

    /**
     * @param clusterId cluster id.
     * @param authHdr authentication header value.
     * @param configuration configuration to update.
     */
    public Mono<Void> updateConfig(UUID clusterId, @Nullable String authHdr, String configuration) {
        // bodyToMono(Void.class) completes without emitting a value when the update succeeds.
        return ErrorUtils.withDefaultErrorHandler(
            connectionSrvc.getOrCreateClient(clusterId, authHdr)
                .getClusterConfigurationApi()
                .updateClusterConfigurationWithResponseSpec(configuration)
        ).bodyToMono(Void.class);
    }

    public Mono<String> monitoringConfiguration(
        UUID conId,
        @Nullable String authHdr,
        UpdateMonitoringConfigurationRequest req
    ) {
        Ignite3Client client = connectionSrvc.getOrCreateClient(conId, authHdr);

        // The node version is fetched before either template is rendered, because both templates
        // pick property names according to it. The metrics part comes first in the list, so it
        // takes precedence in the merge.
        return getNodeVersion(client)
            .map(nodeVersion -> mergeConfiguration(
                List.of(
                createMetricConfiguration(nodeVersion, req),
                createEventlogConfiguration(nodeVersion, req))
            ));
    }

    public Mono<Void> updateMonitoringConfiguration(UUID clusterId, @Nullable String authHdr, UpdateMonitoringConfigurationRequest req) {
        // An empty merged result is filtered out, so no update request is sent and the Mono
        // completes empty.
        return monitoringConfiguration(clusterId, authHdr, req)
            .filter(StringUtils::hasText)
            .flatMap(updatedCfg -> updateConfig(clusterId, authHdr, updatedCfg));
    }


    /** Create configuration using the provided expression and properties. */
    private String createConfiguration(Expression expr, Map<String, Object> props) {
        // The property map is wrapped under the key exporter. The result is converted to a String
        // by the evaluation.
        return expr.getValue(evalCtx, Map.of("exporter", props), String.class);
    }

    /** Create metrics configuration. */
    private String createMetricConfiguration(String nodeVersion, UpdateMonitoringConfigurationRequest req) {
        UpdateMonitoringConfigurationRequest.BaseMonitoringSettings metricCfg = req.getMetricsMonitoring();

        // Returns an empty string when metrics settings are absent. mergeConfiguration skips empty
        // strings, so no metrics key is produced.
        if (metricCfg == null)
            return "";

        if (metricCfg.isEnabled()) {
            // Map.of rejects null values, so a null base URL throws here. Example: node version
            // "9.1.2" or "3.0.0" gives periodMillis, while "9.0.5" gives period.
            Map<String, Object> props = Map.of("baseUrl", req.getBaseUrl(),
                "periodPropertyName", nodeVersion.startsWith("9.1") || nodeVersion.equals("9.0.127-SNAPSHOT")
                    || nodeVersion.startsWith("3.")
                    ? "periodMillis" : "period");

            return createConfiguration(metricsExpression, props);
        }

        // When metrics monitoring is disabled, the exporter entry is rendered as null instead of
        // the template.
        return "ignite.metrics.exporters." + CC_EXPORTER_NAME + "=null";
    }

    /** Merge running queries monitoring events and simple events into one configuration. */
    private String createEventlogConfiguration(String nodeVersion, UpdateMonitoringConfigurationRequest req) {
        // The result is the union of the running-query event types and the enabled simple events;
        // duplicates collapse in the set. Example: running queries enabled plus the enabled events
        // [QUERY_STARTED] gives {QUERY_STARTED, QUERY_FINISHED}.
        Set<String> events = Stream.concat(
            req.getRunningQueriesMonitoring() != null && req.getRunningQueriesMonitoring().isEnabled()
                ? RUNNING_QUERIES_EVENT_TYPES.stream() : Stream.empty(),
            req.getEventsMonitoring() != null
                ? req.getEventsMonitoring().getEnabledEvents().stream() : Stream.empty())
            .collect(Collectors.toSet());

        // The enabled flag is true only if at least one event was collected. Unlike the metrics
        // check, "9.0.127-SNAPSHOT" gives batchSendFrequency here, while "9.1.0" or "3.0.0" gives
        // batchSendFrequencyMillis. The frequency value is always passed in milliseconds.
        Map<String, Object> props = Map.of(
            "baseUrl", req.getBaseUrl(),
            "enabled", !events.isEmpty(),
            "events", events,
            "batchSize", webhookSinkCfg.getSinkBatchSize(),
            "batchSendFrequency", webhookSinkCfg.getSinkFrequency().toMillis(),
            "batchSendFrequencyPropertyName", nodeVersion.startsWith("9.1") || nodeVersion.startsWith("3.")
                ? "batchSendFrequencyMillis" : "batchSendFrequency");

        return createConfiguration(runningQueriesExpression, props);
    }

    /** Merge non-empty HOCON configurations into one JSON string. */
    private String mergeConfiguration(Collection<Object> cfgs) {
        // Because each config is added through withFallback, the earlier list entry wins on
        // conflicting keys. Values that are not strings, and blank strings, are ignored.
        Config result = ConfigFactory.empty();

        for (Object cfg : cfgs) {
            if (cfg instanceof String && StringUtils.hasText((String) cfg))
                result = result.withFallback(ConfigFactory.parseString((String) cfg));
        }

        // An empty string tells updateMonitoringConfiguration to skip the update.
        if (result.isEmpty())
            return "";

        // Renders the merged tree as compact JSON without comments, for example {"ignite":{...}}.
        return result
            .root()
            .render(ConfigRenderOptions.concise().setJson(true));
    }

    /** Load resource as string. */
    private String loadTemplate(Resource rsrc, PropertyResolver env) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Copies the whole resource into memory, then decodes it as UTF-8.
        rsrc.getInputStream().transferTo(baos);

        return env.resolvePlaceholders(baos.toString(StandardCharsets.UTF_8));
    }
}
