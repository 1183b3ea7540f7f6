/*
 * Builds the Ignite REST InitCommand that initializes a cluster from a client request. It merges
 * the request's configuration fragments with a monitoring fragment from
 * ClusterConfigurationService into one JSON document. When the node reports a 9.1 version, it also
 * converts a HOCON license holding content and signature into the JSON license form. map blocks
 * the calling thread on two reactive calls, one for the node version and one for the monitoring
 * configuration.
 */
package org.renvano.gmc.connector.ignite3.mapper;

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
import org.renvano.gmc.connector.ignite3.service.ClusterConfigurationService;
import org.renvano.gmc.connector.ignite3.service.ClusterConnectionService;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@RequiredArgsConstructor
@Service
public class InitClusterMapper {
    private final ClusterConfigurationService configurationSrvc;
    private final ClusterConnectionService connectionSrvc;

    public InitCommand map(UUID clusterId, InitClusterRequest req) {
        // Copies the request's list into a new list so that appending the monitoring fragment
        // never changes the request object.
        ArrayList<String> configList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(req.getConfigList())) {
            configList.addAll(req.getConfigList());
        }

        // The client for the cluster is fetched or created first, because the node version decides
        // whether the license needs conversion.
        String version = configurationSrvc.getNodeVersion(connectionSrvc.getOrCreateClient(clusterId, null)).block();
        String license = req.getLicense();
        boolean is9_1 = version.startsWith("9.1");

        // A license that has all of edition, features and signatures at top level is passed
        // through as is; on other versions it is never converted.
        if(is9_1 && !isJsonLicense(license)) {
            // extract json license from old style hocon license file
            license = extractJsonLicense(license);
        }

        String monCfg = configurationSrvc.monitoringConfiguration(
                clusterId,
                null,
                req.getMonitoringConfiguration()
        ).block();
        // An empty or whitespace-only monitoring result adds no fragment.
        if (StringUtils.hasText(monCfg)) {
            configList.add(monCfg);
        }

        // The monitoring fragment is appended last, so user fragments take priority over it when
        // they are merged.
        String config = getConfig(configList);

        return new InitCommand()
                .clusterName(req.getClusterName())
                .metaStorageNodes(req.getMetaStorageNodes())
                .cmgNodes(req.getCmgNodes())
                .clusterConfiguration(config)
                .license(license);
    }

    /**
     * withFallback keeps keys already present, so earlier fragments win and nested objects are
     * merged: ["a=1", "a=2", "b.c=3"] gives {"a":1,"b":{"c":3}}. A null or empty list gives "{}".
     */
    private String getConfig(Collection<String> configList) {
        Config config = ConfigFactory.empty();

        if (!CollectionUtils.isEmpty(configList)) {
            for (String configPart : configList) {
                config = config.withFallback(ConfigFactory.parseString(configPart));
            }
        }

        return config.root().render(ConfigRenderOptions.concise().setFormatted(true).setJson(true));
    }

    /**
     * Reads ignite.license.content and ignite.license.signature; a missing path throws
     * ConfigException. The content is parsed as HOCON, a signatures object {"signature_1":
     * signature} is added, and the result is rendered as compact JSON.
     */
    private String extractJsonLicense(Config cfg) {
        String content = cfg.getConfig("ignite").getConfig("license").getString("content");
        String signature = cfg.getConfig("ignite").getConfig("license").getString("signature");

        Map<String, String> signaturesMap = Map.of("signature_1", signature);

        return ConfigFactory.parseString(content)
                .withValue("signatures", ConfigValueFactory.fromAnyRef(signaturesMap))
                .root()
                .render(ConfigRenderOptions.concise());
    }

    private String extractJsonLicense(String cfg) {
        return extractJsonLicense(ConfigFactory.parseString(cfg));
    }

    /**
     * The input is parsed as HOCON, so JSON and HOCON input are both accepted; if any of the three
     * top-level keys is missing, the license counts as old-style.
     */
    private boolean isJsonLicense(String license) {
        Config parsedCfg = ConfigFactory.parseString(license);
        return parsedCfg.hasPath("edition") &&
                parsedCfg.hasPath("features") &&
                parsedCfg.hasPath("signatures");
    }
}
