package org.renvano.gmc.connector.ignite3.cluster.mapper;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.rest.client.model.License;
import org.apache.ignite.rest.client.model.LicenseLimits;
import org.renvano.gmc.connector.gg9.cluster.dto.EncryptionConfiguration;
import org.renvano.gmc.connector.gg9.cluster.dto.LicenseInfo;
import org.renvano.gmc.connector.ignite3.cluster.dto.SecurityConfiguration;
import org.renvano.gmc.connector.ignite3.eventlog.dto.EventlogChannelConfiguration;
import org.renvano.gmc.connector.ignite3.metric.config.MetricExporterConfiguration;
import org.renvano.gmc.dto.cluster.ClusterEdition;
import org.springframework.stereotype.Component;

/**
 * Renvano 9 configuration mapper.
 */
@Component
@Slf4j
public class ConfigurationMapper {
    /** Date formatter for licenses. */
    public static DateTimeFormatter LICENSE_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Log in trace mode failed key read.
     *
     * @param config Failed config.
     * @param path   Failed path.
     */
    private static void logFailedConfigRead(Config config, String path) {
        if (log.isTraceEnabled())
            log.trace("Failed to read configuration path[configuration={}, path={}]", config, path);
    }

    /**
     * Map from {@link org.apache.ignite.rest.client.model.License} model into {@link LicenseInfo}.
     *
     * @param license The model to map.
     * @return Mapped license info.
     */
    public LicenseInfo mapToLicense(
            License license
    ) {
        List<String> features = license.getFeatures();

        Long expireDate = Optional.ofNullable(license.getLimits())
                .map(LicenseLimits::getExpireDate)
                .map(date -> LocalDate.parse(date, LICENSE_DATE_FORMATTER).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
                .orElse(null);

        ClusterEdition edition = Optional.ofNullable(license.getEdition())
                .map(editionString -> {
                    switch (editionString) {
                        case "COMMUNITY":   return ClusterEdition.RENVANO_9_COMMUNITY;
                        case "ENTERPRISE":  return ClusterEdition.RENVANO_9_ENTERPRISE;
                        case "ULTIMATE":    return ClusterEdition.RENVANO_9_ULTIMATE;
                        default:
                            throw new IllegalStateException("Unexpected license edition: " + editionString);
                    }
                })
                .orElseThrow(() -> new IllegalStateException("Edition not found in license. Probably, license is outdated and should be reissued."));

        return LicenseInfo.builder()
                .features(features)
                .expireDate(expireDate)
                .edition(edition)
                .build();
    }

    /**
     * Map string to security configuration.
     *
     * @param cfg String HOCON security config to map.
     * @return Security configuration with mapped content.
     */
    public SecurityConfiguration mapToSecurityConfig(String cfg) {
        Config config = ConfigFactory.parseString(cfg);

        return SecurityConfiguration.builder()
                .enabled(getBooleanSafe(config, "enabled"))
                .build();
    }

    /**
     * Map string to encryption configuration.
     *
     * @param cfg String HOCON encryption config to map.
     * @return Encryption configuration mapped out of string configuration.
     */
    public EncryptionConfiguration mapToEncryptionConfig(String cfg) {
        Config config = ConfigFactory.parseString(cfg);

        return EncryptionConfiguration.builder()
                .enabled(getBooleanSafe(config, "enabled"))
                .activeProvider(getStringSafe(config, "activeProvider"))
                .build();
    }

    /**
     * Map string into collection of metric exporter configurations.
     *
     * @param str String to map into metric exporter configurations.
     * @return Collection of metric exporter configurations.
     */
    public Collection<MetricExporterConfiguration> mapToMetricExporters(String str) {
        return ConfigFactory.parseString(str)
                .getConfigList("exporters")
                .stream()
                .map(cfg -> MetricExporterConfiguration.builder()
                        .exporterName(getStringSafe(cfg, "exporterName"))
                        .name(getStringSafe(cfg, "name"))
                        .build()
                )
                .toList();
    }

    /**
     * Map string into event log sink configurations.
     *
     * @param str String to map into event log sink configurations.
     * @return Collection of event log sink configurations mapped from string.
     */
    public Collection<EventlogChannelConfiguration> mapToEventlogSinks(String str) {
        Config parsedConfig = ConfigFactory.parseString(str);

        return parsedConfig.getConfigList("channels")
                .stream()
                .map(cfg -> EventlogChannelConfiguration.builder()
                        .name(getStringSafe(cfg, "name"))
                        .enabled(getBooleanSafe(cfg, "enabled"))
                        .eventTypes(getStringSetSafe(cfg, "events"))
                        .build()
                )
                .toList();
    }

    /**
     * Safe get string configuration.
     *
     * @param config Configuration to read string configuration from.
     * @param path   Path to read string from.
     * @return String from configuration according to the path provided.
     */
    private String getStringSafe(Config config, String path) {
        try {
            return config.getString(path);
        } catch (ConfigException e) {
            logFailedConfigRead(config, path);

            return null;
        }
    }

    /**
     * Safely get string list configuration.
     *
     * @param config Configuration to read string list from.
     * @param path   Path to read string list from.
     * @return List of strings.
     */
    private List<String> getStringListSafe(Config config, String path) {
        try {
            return config.getStringList(path);
        } catch (ConfigException e) {
            logFailedConfigRead(config, path);

            return null;
        }
    }

    /**
     * Safe get boolean configuration.
     *
     * @param config Configuration to read boolean configuration from.
     * @param path   Path to read boolean configuration from.
     * @return Boolean configuration.
     */
    private Boolean getBooleanSafe(Config config, String path) {
        try {
            return config.getBoolean(path);
        } catch (ConfigException e) {
            logFailedConfigRead(config, path);

            return null;
        }
    }

    /**
     * Get string set safely.
     *
     * @param config Configuration to read set from.
     * @param path   Path of configuration set value.
     * @return Set of string configuration read from specified path.
     */
    private Set<String> getStringSetSafe(Config config, String path) {
        try {
            return new HashSet<>(config.getStringList(path));
        } catch (ConfigException e) {
            logFailedConfigRead(config, path);

            return null;
        }
    }

    /**
     * Map HOCON into JSON.
     *
     * @param hocon HOCON to map into JSON.
     */
    public String mapHoconToJson(String hocon) {
        return ConfigFactory.parseString(hocon)
                .root()
                .render(ConfigRenderOptions.concise().setFormatted(true).setJson(true));
    }
}
