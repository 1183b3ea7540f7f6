/*
 * Holds the repository settings found under the control.repositories prefix, read from the
 * classpath file repositories.yml through the YAML factory. It keeps a name-keyed map of
 * per-repository configurations and the auto-migrate flag that MigrationConfiguration reads at
 * startup.
 */
package org.renvano.gmc.config;

import java.util.Map;
import java.util.Optional;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.common.YamlPropertySourceFactory;
import org.renvano.gmc.springdata.GccRepositoryConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@ConfigurationProperties(prefix = "control.repositories")
@PropertySource(
    value = "classpath:repositories.yml",
    factory = YamlPropertySourceFactory.class
)
public class GccRepositoryProperties {

    private Map<String, GccRepositoryConfiguration> configurations;

    /**
     * Stays false unless the YAML sets it, so automatic migration is off by default.
     */
    private boolean autoMigrateEnabled;

    public Map<String, GccRepositoryConfiguration> getConfigurations() {
        return configurations;
    }

    /**
     * @param name Name of repository.
     */
    public GccRepositoryConfiguration configuration(String name) {
        // An unknown name yields a new default GccRepositoryConfiguration that is not stored in
        // the map, so each miss returns a separate instance.
        return Optional.ofNullable(configurations.get(name))
            .orElse(new GccRepositoryConfiguration());
    }

    /**
     * Returns this so that setters can be chained.
     */
    public GccRepositoryProperties setConfigurations(
        Map<String, GccRepositoryConfiguration> configurations) {
        this.configurations = configurations;

        return this;
    }

    public boolean isAutoMigrateEnabled() {
        return autoMigrateEnabled;
    }

    public GccRepositoryProperties setAutoMigrateEnabled(boolean autoMigrateEnabled) {
        this.autoMigrateEnabled = autoMigrateEnabled;

        return this;
    }

    @Override
    public String toString() {
        return S.toString(GccRepositoryProperties.class, this);
    }
}
