/*
 * Binds the properties under control.repositories into a map of named repository configurations
 * and an auto-migrate flag. The values are read from several YAML files on the classpath through
 * YamlPropertySourceFactory. Callers look up one configuration by name through configuration().
 */
package org.renvano.gmc.config;

import jakarta.annotation.Nullable;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.common.YamlPropertySourceFactory;
import org.renvano.gmc.springdata.GccRepositoryConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;

@Data
@Accessors(chain = true)
@Configuration
@ConfigurationProperties(prefix = "control.repositories")
@PropertySources({
    // The first three files must exist or startup fails, while the last four are skipped when
    // missing. For a key defined in more than one file, Spring lets the source processed last win.
    @PropertySource(value = "classpath:repositories.yml", factory = YamlPropertySourceFactory.class),
    @PropertySource(value = "classpath:repositories-account.yml", factory = YamlPropertySourceFactory.class),
    @PropertySource(value = "classpath:repositories-cluster.yml", factory = YamlPropertySourceFactory.class),
    @PropertySource(value = "classpath:repositories-nebula.yml", factory = YamlPropertySourceFactory.class,
                    ignoreResourceNotFound = true),
    @PropertySource(value = "classpath:repositories-hosted.yml", factory = YamlPropertySourceFactory.class,
                    ignoreResourceNotFound = true),
    @PropertySource(value = "classpath:repositories-rest.yml", factory = YamlPropertySourceFactory.class,
                    ignoreResourceNotFound = true),
    @PropertySource(value = "classpath:repositories-feature.yml", factory = YamlPropertySourceFactory.class,
                    ignoreResourceNotFound = true)
})
public class GccRepositoryProperties {
    /** Configurations. */
    private Map<String, GccRepositoryConfiguration> configurations;

    /** Auto migrate enabled. */
    private boolean autoMigrateEnabled;

    /**
     * @param name Name.
     * @return Configuration.
     */
    public @Nullable GccRepositoryConfiguration configuration(String name) {
        // Returns null for a name with no entry. It needs the map to have been bound first, since
        // a null map makes this call throw NullPointerException.
        return this.configurations.get(name);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        // Uses Ignite's reflective string builder, which renders the class name and its fields.
        return S.toString(GccRepositoryProperties.class, this);
    }
}
