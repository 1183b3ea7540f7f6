/*
 * Builds the REST InitCommand that initializes a cluster from an InitClusterRequest. map collects
 * the request's configuration fragments, appends the monitoring configuration produced by the
 * configuration service, and merges them into one JSON document through getConfig. When the
 * connected node reports a version starting with "9.1", a HOCON license is rewritten into JSON
 * form by extractJsonLicense. Both service calls block until their results arrive.
 */
package org.renvano.gmc.connector.ignite3.cluster.mapper;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValueFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.rest.client.model.InitCommand;
import org.renvano.gmc.api.client.connector.ignite3.message.InitClusterRequest;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterConfigurationService;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterConnectionService;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Init cluster mapper.
 */
@Service
@RequiredArgsConstructor
public class InitClusterMapper {
    /** Configuration service. */
    private final ClusterConfigurationService configurationSrvc;

    /** Connection service. */
    private final ClusterConnectionService connectionSrvc;

    /**
     * Map {@link InitClusterRequest} into Swagger {@link InitCommand}.
     *
     * @param connId Connection id.
     * @param dto    Data transfer object to map.
     * @return Mapped {@link InitCommand}.
     */
    public InitCommand map(UUID connId, InitClusterRequest dto) {
        // Mutable copy so the monitoring fragment can be appended after the request's own
        // fragments.
        ArrayList<String> configList = new ArrayList<>();

        if (!CollectionUtils.isEmpty(dto.getConfigList()))
            configList.addAll(dto.getConfigList());

        // Gets or creates the client for connId and blocks on the node version lookup.
        String version = configurationSrvc.getNodeVersion(connectionSrvc.getOrCreateClient(connId, null)).block();

        // Renvano 9.1 requires Json license.
        String license = dto.getLicense();
        // Prefix match, so for example "9.1.2" takes the conversion path and "9.0.5" keeps the
        // license unchanged.
        boolean is9_1 = version.startsWith("9.1");
        if (is9_1 && !isJsonLicense(license))
            license = extractJsonLicense(license);

        String monCfg = configurationSrvc.monitoringConfiguration(connId, null, dto.getMonitoringConfiguration()).block();

        if (StringUtils.hasText(monCfg))
            configList.add(monCfg);

        String config = getConfig(configList);

        return new InitCommand()
                .clusterName(dto.getClusterName())
                .metaStorageNodes(dto.getMetaStorageNodes())
                .cmgNodes(dto.getCmgNodes())
                .clusterConfiguration(config)
                .license(license);
    }

    /**
     * Get merged configuration from fragments.
     *
     * @param configList List of configuration fragments.
     * @return Merged configuration as json string.
     */
    private String getConfig(Collection<String> configList) {
        Config config = ConfigFactory.empty();

        // withFallback lets earlier fragments win on conflicting keys while nested objects merge:
        // fragments {a=1} then {a=2, b=3} yield {a=1, b=3}, so request fragments override the
        // monitoring fragment appended last.
        if (!CollectionUtils.isEmpty(configList))
            for (String cfgStr : configList)
                config = config.withFallback(ConfigFactory.parseString(cfgStr));

        // Renders as indented JSON without comments; with no fragments this is an empty object.
        return config.root()
                .render(ConfigRenderOptions.concise().setFormatted(true).setJson(true));
    }

    /**
     * Build JSON license from the license content and signature of a HOCON license configuration.
     */
    private String extractJsonLicense(Config cfg) {
        String content = cfg.getConfig("ignite")
                .getConfig("license")
                .getString("content");

        String signature = cfg.getConfig("ignite")
                .getConfig("license")
                .getString("signature");

        // The single signature is placed under the key signature_1 in the signatures object.
        Map<String, String> signaturesMap = Map.of("signature_1", signature);

        // The content string is parsed as its own document, gains the signatures object, and is
        // rendered as one-line JSON.
        return ConfigFactory.parseString(content)
                .withValue("signatures", ConfigValueFactory.fromAnyRef(signaturesMap))
                .root()
                .render(ConfigRenderOptions.concise());
    }

    private String extractJsonLicense(String cfg) {
        return extractJsonLicense(ConfigFactory.parseString(cfg));
    }

    private boolean isJsonLicense(String license) {
        Config parsedCfg = ConfigFactory.parseString(license);

        // A license counts as JSON only when all three top-level keys are present; lacking any one
        // sends it through conversion.
        return parsedCfg.hasPath("edition")
                && parsedCfg.hasPath("features")
                && parsedCfg.hasPath("signatures");
    }
}
