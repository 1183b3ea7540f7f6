/*
 * Turns HOCON text reported by a cluster into domain objects (license info, security, encryption,
 * metric exporters, event log channels) and renders HOCON as JSON. Each public method parses its
 * input with ConfigFactory.parseString and reads single fields through the private safe getters,
 * which turn an unreadable path into null plus a trace log line instead of an exception. Two cases
 * still throw: a missing or unknown license edition, and a missing exporters or channels list. The
 * class keeps no state between calls.
 */
package org.renvano.gmc.connector.ignite3.mapper;

import static java.util.Optional.ofNullable;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.connector.ignite3.domain.cluster.EncryptionConfiguration;
import org.renvano.gmc.connector.ignite3.domain.cluster.EventlogChannelConfiguration;
import org.renvano.gmc.connector.ignite3.domain.cluster.LicenseInfo;
import org.renvano.gmc.connector.ignite3.domain.cluster.MetricExporterConfiguration;
import org.renvano.gmc.connector.ignite3.domain.cluster.SecurityConfiguration;
import org.renvano.gmc.connector.ignite3.dto.LicenseView;
import org.renvano.gmc.dto.cluster.ClusterEdition;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ConfigurationMapper {
    /**
     * Parses calendar dates written as year-month-day, for example 2030-01-31, from the license
     * expireDate field.
     */
    public static DateTimeFormatter LICENSE_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Logs only at trace level, because absent optional fields are a normal case and would
     * otherwise fill the log.
     */
    private static void logFailedConfigRead(Config config, String path) {
        if (log.isTraceEnabled()) {
            log.trace("Failed to read configuration path[configuration={}, path={}]", config, path);
        }
    }

    /**
     * Optional fields come back empty or null, but the edition is required: a license without it,
     * or with an unrecognised value, fails the whole mapping.
     */
    public LicenseInfo mapToLicense(LicenseView licenseView) {
        // The regex also trims whitespace around each comma, so "a , b,c" gives [a, b, c]; a null
        // or blank value gives an empty list rather than [""].
        List<String> features = isNotBlank(licenseView.getFeatures())
                ? Arrays.asList(licenseView.getFeatures().split("\\s*,\\s*"))
                : List.of();
        Config limitsCfg = ConfigFactory.parseString(licenseView.getLimitsCfg());
        // A date such as 2030-01-31 becomes midnight UTC of that day in epoch milliseconds; if the
        // key is absent or not a string, expireDate stays null.
        Long expireDate = ofNullable(getStringSafe(limitsCfg, "expireDate"))
                .map(d -> LocalDate.parse(d, LICENSE_DATE_FORMATTER)
                        .atStartOfDay(ZoneOffset.UTC)
                        .toInstant()
                        .toEpochMilli())
                .orElse(null);
        ClusterEdition edition = ofNullable(licenseView.getEdition())
                .map(e -> switch (e) {
                    case "COMMUNITY" -> ClusterEdition.RENVANO_9_COMMUNITY;
                    case "ENTERPRISE" -> ClusterEdition.RENVANO_9_ENTERPRISE;
                    case "ULTIMATE" -> ClusterEdition.RENVANO_9_ULTIMATE;
                    // An unknown edition throws from inside map, so it is not turned into the "not
                    // found" error below.
                    default -> throw new IllegalStateException("Unexpected license edition: " + e);
                })
                .orElseThrow(() -> new IllegalStateException("Edition not found in license. " +
                        "Probably, license is outdated and should be reissued."));

        return LicenseInfo.builder()
                .features(features)
                .expireDate(expireDate)
                .edition(edition)
                .build();
    }

    /**
     * enabled is null, not false, when the key is missing or not a boolean.
     */
    public SecurityConfiguration mapToSecurityConfig(String cfg){
        Config config = ConfigFactory.parseString(cfg);
        return SecurityConfiguration.builder()
                .enabled(getBooleanSafe(config, "enabled"))
                .build();
    }

    public EncryptionConfiguration mapToEncryptionConfig(String cfg) {
        Config config = ConfigFactory.parseString(cfg);

        return EncryptionConfiguration.builder()
                .enabled(getBooleanSafe(config, "enabled"))
                .activeProvider(getStringSafe(config, "activeProvider"))
                .build();
    }

    /**
     * getConfigList is not wrapped in a safe getter, so a missing or mistyped exporters key throws
     * ConfigException; inside each element, missing fields become null.
     */
    public Collection<MetricExporterConfiguration> mapToMetricExporters(String str) {
        return ConfigFactory.parseString(str)
                .getConfigList("exporters")
                .stream()
                .map(cfg -> MetricExporterConfiguration.builder()
                        .exporterName(getStringSafe(cfg, "exporterName"))
                        .name(getStringSafe(cfg, "name"))
                        .build())
                .toList();
    }

    /**
     * Like mapToMetricExporters: a missing channels list throws, while a missing name or enabled
     * in an entry becomes null.
     */
    public Collection<EventlogChannelConfiguration> mapToEventlogSinks(String str) {
        return ConfigFactory.parseString(str)
                .getConfigList("channels")
                .stream()
                .map(cfg -> EventlogChannelConfiguration.builder()
                        .name(getStringSafe(cfg, "name"))
                        .enabled(getBooleanSafe(cfg, "enabled"))
                        .build())
                .toList();
    }

    /**
     * Config.getString throws ConfigException both for a missing path and for a value it cannot
     * read as a string; both cases map to null.
     */
    private String getStringSafe(Config config, String path) {
        try {
            return config.getString(path);
        } catch (ConfigException e) {
            logFailedConfigRead(config, path);
        }

        return null;
    }

    private List<String> getStringListSafe(Config config, String path) {
        try {
            return config.getStringList(path);
        } catch (ConfigException e) {
            logFailedConfigRead(config, path);
        }

        return null;
    }

    private Boolean getBooleanSafe(Config config, String path) {
        try {
            return config.getBoolean(path);
        } catch (ConfigException e) {
            logFailedConfigRead(config, path);
        }

        return null;
    }

    /**
     * Renders the parsed root as indented JSON; the concise options leave out HOCON comments and
     * origin notes.
     */
    public String mapHoconToJson(String hocon) {
        return ConfigFactory.parseString(hocon)
                .root()
                .render(ConfigRenderOptions.concise().setFormatted(true).setJson(true));
    }
}
