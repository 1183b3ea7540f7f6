package org.renvano.gmc.resource.config;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.experimental.Accessors;

import org.renvano.gmc.dto.resource.ResourceType;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.annotation.Validated;

/**
 * Control resources configuration properties
 */
@Data
@Validated
@Configuration
@ConfigurationProperties(prefix = "control.resource")
@Accessors(chain = true)
public class ResourceProperties {
    /** Resource time to live in ms. */
    private Long ttl = TimeUnit.DAYS.toMillis(91);

    /** Map of types settings. */
    private Map<ResourceType, TypeProperties> types = Map.of(
        ResourceType.LOG, new TypeProperties().setTtl(TimeUnit.DAYS.toMillis(14)),
        ResourceType.QUERY_EXPORT, new TypeProperties().setTtl(TimeUnit.DAYS.toMillis(3))
        );

    /**
     * Find resource time to live for given resource type.
     * @param type Resource type.
     * @return Resource time to live in ms.
     */
    public Long ttl(ResourceType type) {
        return Optional.ofNullable(types.get(type))
            .map(TypeProperties::getTtl)
            .orElse(ttl);
    }

    /**
     * Resource type settings. Now only contains ttl.
     */
    @Data
    @Validated
    @Accessors(chain = true)
    public static class TypeProperties {
        /** Resource time to live in ms. */
        private Long ttl;
    }
}
