/*
 * Reads and changes Ignite 3 cluster configuration through the REST clients that connectionSrvc
 * supplies, and builds the monitoring settings for a cluster. The two templates are loaded and
 * parsed into SpEL expressions once, in setEnvironment, which Spring calls after injecting the
 * resource fields; rendering before that would use null expressions. The security, encryption,
 * metric exporter and eventlog getters turn any error into an empty value, while the state,
 * version and config calls pass errors on. A monitoring update fetches the node version, renders
 * one fragment per requested feature, merges the fragments as HOCON into JSON and sends the result
 * as a configuration update. License data comes from an SQL query run on the blocking scheduler.
 */
package org.renvano.gmc.connector.ignite3.service;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.rest.client.api.ClusterConfigurationApi;
import org.apache.ignite.rest.client.model.ClusterState;
import org.apache.ignite.rest.client.model.NodeVersion;
import org.apache.ignite3.client.IgniteClient;
import org.apache.ignite3.sql.ResultSet;
import org.renvano.gmc.annotation.URL;
import org.renvano.gmc.api.client.connector.ignite3.message.AttachClusterRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.UpdateMonitoringConfigurationRequest;
import org.renvano.gmc.connector.ignite3.client.Ignite3Client;
import org.renvano.gmc.connector.ignite3.config.EventConfiguration;
import org.renvano.gmc.connector.ignite3.domain.cluster.EncryptionConfiguration;
import org.renvano.gmc.connector.ignite3.domain.cluster.EventlogChannelConfiguration;
import org.renvano.gmc.connector.ignite3.domain.cluster.LicenseInfo;
import org.renvano.gmc.connector.ignite3.domain.cluster.MetricExporterConfiguration;
import org.renvano.gmc.connector.ignite3.domain.cluster.SecurityConfiguration;
import org.renvano.gmc.connector.ignite3.dto.LicenseView;
import org.renvano.gmc.connector.ignite3.mapper.ConfigurationMapper;
import org.renvano.gmc.connector.ignite3.utils.ErrorUtils;
import org.renvano.gmc.connector.ignite3.utils.MapperUtils;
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
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Service
@RequiredArgsConstructor
@Slf4j
public class ClusterConfigurationService implements EnvironmentAware {

    /**
     * getMetricExportersConfig matches this name, and the disable branch of
     * createMetricConfiguration writes the same name as a literal, so the two must change
     * together.
     */
    public static final String CC_EXPORTER_NAME = "cc_exporter";

    public static final String CC_EXPORTER_TYPE = "otlp";

    /**
     * getEventlogChannelConfig picks the eventlog channel with exactly this name.
     */
    public static final String RUNNING_QUERIES_CHANNEL_NAME = "cc_running_queries_channel";

    private final ClusterConnectionService connectionSrvc;
    private final ConfigurationMapper configurationMapper;
    /**
     * Runs the blocking thin-client SQL reads in getLicenseInfo so they stay off reactive threads.
     */
    @Qualifier("connectorBlockingScheduler")
    private final Scheduler blockingScheduler;
    private final EventConfiguration eventConfiguration;

    /**
     * Stays null when connector.base-url is not set.
     */
    @URL
    @Value("${connector.base-url:#{null}}")
    protected String baseUrl;

    protected static Expression expression;

    /**
     * MapAccessor lets template expressions read map keys as properties, such as exporter.baseUrl;
     * the simple context allows property access but not type references or bean references. The
     * one instance is shared by every render.
     */
    private final EvaluationContext evalCtx = SimpleEvaluationContext.forPropertyAccessors(new MapAccessor())
        .build();

    @Value("${connector.configuration.templates.metrics:classpath:templates/configuration/metrics.conf}")
    private Resource metricsTemplateRsrc;

    @Value("${connector.configuration.templates.running-queries:classpath:templates/configuration/running-queries.conf}")
    private Resource runningQueriesTemplateRsrc;

    /**
     * Null until setEnvironment runs.
     */
    private Expression metricsExpression;

    private Expression runningQueriesExpression;

    /**
     * SneakyThrows rethrows an IOException from loadTemplate unchecked, so an unreadable template
     * makes bean setup fail.
     */
    @SneakyThrows
    @Override
    public void setEnvironment(Environment environment) {
        // Parsing happens in two passes over the same ${...} syntax. loadTemplate first resolves
        // Spring property placeholders and leaves unresolvable ones unchanged. A marker like
        // ${exporter.baseUrl} survives that pass and is then parsed here as a SpEL template block.
        metricsExpression = new SpelExpressionParser().parseExpression(
            loadTemplate(metricsTemplateRsrc, environment),
            new TemplateParserContext("${", "}")
        );
        runningQueriesExpression = new SpelExpressionParser().parseExpression(
            loadTemplate(runningQueriesTemplateRsrc, environment),
            new TemplateParserContext("${", "}")
        );
    }

    /**
     * Any REST or mapping error is logged and replaced by a default-built config, so this Mono
     * does not emit an error.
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
     * single(EMPTY) emits EMPTY when no exporter matches. If two exporters match, single signals
     * an error, and onErrorResume also turns that into EMPTY.
     */
    public Mono<MetricExporterConfiguration> getMetricExportersConfig(final Ignite3Client client) {
        return client.getClusterConfigurationApi().getClusterConfigurationByPath("ignite.metrics")
            .map(configurationMapper::mapToMetricExporters)
            .flatMapMany(Flux::fromIterable)
            .filter(exporter -> exporter.getExporterName().equals(CC_EXPORTER_TYPE) && exporter.getName().equals(CC_EXPORTER_NAME))
            .single(MetricExporterConfiguration.EMPTY)
            .onErrorResume(e -> {
                log.warn("Failed to get metric exporter config", e);
                return Mono.just(MetricExporterConfiguration.EMPTY);
            });
    }

    /**
     * Follows the same single-or-EMPTY rule as getMetricExportersConfig, this time keyed only on
     * the channel name.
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
     * Unlike the config getters above, errors from this call reach the caller.
     */
    public Mono<ClusterState> getClusterState(final Ignite3Client client) {
        return client.getManagementApi().clusterState();
    }

    public Mono<String> getNodeVersion(final Ignite3Client client) {
        return client.getNodeManagementApi().nodeVersion().map(NodeVersion::getVersion);
    }

    public Mono<Boolean> isGG9Cluster(final AttachClusterRequest attachRequest, final String credentials) {
        final Ignite3Client client = connectionSrvc.nonCacheableClient(attachRequest, credentials);

        return isGG9Cluster(client);
    }

    /**
     * Gives true only when the product name reported by the node equals the expected string,
     * ignoring case.
     */
    public Mono<Boolean> isGG9Cluster(final Ignite3Client client) {
        return client.getNodeManagementApi().nodeVersion().map(NodeVersion::getProduct)
            .map("RenvaNo"::equalsIgnoreCase);
    }

    /**
     * The blocking SQL call runs inside map, and subscribeOn moves it onto blockingScheduler. Only
     * the first row is mapped. Try-with-resources closes the result set even when mapping throws.
     */
    public Mono<LicenseInfo> getLicenseInfo(Mono<IgniteClient> clientMono) {
        return clientMono
            .map(igniteClient -> {
                // A null first argument runs the query outside any transaction.
                try (ResultSet<LicenseView> rs = igniteClient.sql().execute(null,
                    MapperUtils.LICENSE_MAPPER,
                    MapperUtils.toInternalQuery("SELECT LIMITS, FEATURES, EDITION FROM system.licenses"))) {
                    return configurationMapper.mapToLicense(rs.next());
                }
            }).onErrorResume(e -> {
                // Any failure is logged at trace level and rethrown as an IllegalStateException
                // that wraps the cause.
                log.trace("Failed to get license info. Probably, Ignite3 " +
                    "cluster is monitored or cluster is not initialized.", e);
                return Mono.error(new IllegalStateException("Failed to read license", e));
            })
            .subscribeOn(blockingScheduler);
    }

    /**
     * Uses a client built from the attach request and credentials, which allows the check before a
     * cluster id exists.
     */
    public Mono<LicenseInfo> getLicenseInfo(final AttachClusterRequest attachRequest, final String credentials) {
        return getLicenseInfo(connectionSrvc.nonCacheableClient(attachRequest, credentials));
    }

    public Mono<LicenseInfo> getLicenseInfo(final Ignite3Client ignite3Client) {
        // callOnThinClient supplies the thin-client Mono to the reactive overload above.
        return connectionSrvc.callOnThinClient(ignite3Client, blockingScheduler, this::getLicenseInfo);
    }

    public Mono<String> getConfig(final UUID clusterId, final @Nullable String authHdr) {
        final ClusterConfigurationApi client = connectionSrvc.getOrCreateClient(clusterId, authHdr)
            .getClusterConfigurationApi();

        return client.getClusterConfiguration();
    }

    /**
     * The onStatus handler is registered before bodyToMono, so a 400 goes through ErrorUtils.
     * Other 4xx and 5xx responses get WebClient's default error.
     */
    public Mono<Void> updateConfig(final UUID clusterId, final @Nullable String authHdr, final String configuration) {
        return connectionSrvc.getOrCreateClient(clusterId, authHdr)
            .getClusterConfigurationApi()
            .updateClusterConfigurationWithResponseSpec(configuration)
            .onStatus(HttpStatus.BAD_REQUEST::equals, ErrorUtils.handleBadRequestError())
            .bodyToMono(Void.class);
    }

    /**
     * Both fragments depend on the node version. For example, "9.1.2" selects periodMillis and
     * batchSendFrequencyMillis. "9.0.127-SNAPSHOT" selects periodMillis but batchSendFrequency.
     * Any other version selects period and batchSendFrequency. The result is "" when the request
     * sets neither feature.
     */
    public Mono<String> monitoringConfiguration(final UUID clusterId,
                                                final @Nullable String authHdr,
                                                final UpdateMonitoringConfigurationRequest req) {
        return getNodeVersion(connectionSrvc.getOrCreateClient(clusterId, authHdr))
            .map(nodeVersion -> mergeConfiguration(List.of(
                createMetricConfiguration(nodeVersion, req),
                createRunningQueriesConfiguration(nodeVersion, req)
            )));
    }

    public Mono<Void> updateMonitoringConfiguration(final UUID clusterId,
                                                    final @Nullable String authHdr,
                                                    final UpdateMonitoringConfigurationRequest req) {
        return monitoringConfiguration(clusterId, authHdr, req)
            .filter(StringUtils::hasText)
            .flatMap(updatedCfg -> updateConfig(clusterId, authHdr, updatedCfg));
    }

    /**
     * The single root key "exporter" is why templates refer to values as exporter.<key>.
     */
    private String createConfiguration(Expression expr, Map<String, Object> props) {
        return expr
            .getValue(evalCtx, Map.of("exporter", props), String.class);
    }

    private String createMetricConfiguration(final String nodeVersion, final UpdateMonitoringConfigurationRequest req) {
        final UpdateMonitoringConfigurationRequest.MonitoringSettings metricCfg = req.getMetricsMonitoring();

        // A missing section yields "", which mergeConfiguration skips.
        if (metricCfg == null) return "";

        if (metricCfg.isEnabled()) {
            // Map.of rejects null values, so req.getBaseUrl() must not be null here or in the
            // running-queries builder.
            final Map<String, Object> props = Map.of(
                "baseUrl", req.getBaseUrl(),
                "periodPropertyName", nodeVersion.startsWith("9.1") || nodeVersion.equals("9.0.127-SNAPSHOT") ? "periodMillis" : "period");

            return createConfiguration(metricsExpression, props);
        } else {
            // Assigning null to the exporter path disables it. When parsed as HOCON, the dotted
            // path expands into nested ignite, metrics and exporters objects.
            return "ignite.metrics.exporters.cc_exporter=null";
        }
    }

    private String createRunningQueriesConfiguration(final String nodeVersion, final UpdateMonitoringConfigurationRequest req) {
        // Here the enabled flag goes into the template itself, instead of a separate disable
        // string as in the metrics case.
        if (req.getRunningQueriesMonitoring() == null) return "";

        final Map<String, Object> props = Map.of(
            "baseUrl", req.getBaseUrl(),
            "enabled", req.getRunningQueriesMonitoring().isEnabled(),
            "batchSendFrequency", eventConfiguration.getSinkFrequency().toMillis(), // Some early versions supporting only millis
            "batchSendFrequencyPropertyName", nodeVersion.startsWith("9.1") ? "batchSendFrequencyMillis" : "batchSendFrequency");

        return createConfiguration(runningQueriesExpression, props);
    }

    /**
     * withFallback gives earlier entries priority on conflicting keys and merges nested objects.
     * Because the metrics fragment comes first, it wins on any overlap. Entries that are not
     * strings or that are blank are ignored.
     */
    private String mergeConfiguration(Collection<Object> cfgs) {
        Config result = ConfigFactory.empty();

        for (final Object cfg : cfgs) {
            if (cfg instanceof final String str && StringUtils.hasText(str)) {
                result = result.withFallback(ConfigFactory.parseString(str));
            }
        }

        // Gives "" when no fragment had content, which updateMonitoringConfiguration treats as
        // nothing to send.
        if (result.isEmpty()) return "";

        // Concise JSON rendering omits comments and origin details, producing a single-line JSON
        // document.
        return result.root().render(ConfigRenderOptions.concise().setJson(true));
    }

    /**
     * Reads the whole resource into memory as UTF-8, then resolves Spring property placeholders
     * and passes unresolvable ones through unchanged.
     */
    private String loadTemplate(final Resource rsrc, final PropertyResolver environment) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        rsrc.getInputStream().transferTo(baos);

        return environment.resolvePlaceholders(baos.toString(StandardCharsets.UTF_8));
    }
}
