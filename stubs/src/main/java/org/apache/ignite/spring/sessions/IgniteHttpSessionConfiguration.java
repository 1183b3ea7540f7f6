/*
 * Replaces org.apache.ignite.spring.sessions.IgniteHttpSessionConfiguration (ignite-spring-session-ext, not served
 * by any registry). Only what EnableIgniteHttpSession needs.
 */
package org.apache.ignite.spring.sessions;

import java.util.Map;

import org.apache.ignite.Ignite;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportAware;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.session.config.SessionRepositoryCustomizer;
import org.springframework.session.config.annotation.web.http.SpringHttpSessionConfiguration;

/**
 * Configuration imported by {@link EnableIgniteHttpSession}.
 */
@Configuration(proxyBeanMethods = false)
public class IgniteHttpSessionConfiguration extends SpringHttpSessionConfiguration implements ImportAware {
    /** Session cache name. */
    private String sessionMapName = IgniteIndexedSessionRepository.DEFAULT_SESSION_MAP_NAME;

    /**
     * @param ignite Ignite (the primary one when there are several).
     * @param customizers Repository customizers.
     * @return Session repository.
     */
    @Bean
    public IgniteIndexedSessionRepository sessionRepository(ObjectProvider<Ignite> ignite,
        ObjectProvider<SessionRepositoryCustomizer<IgniteIndexedSessionRepository>> customizers) {
        IgniteIndexedSessionRepository repo = new IgniteIndexedSessionRepository(ignite.getObject(), sessionMapName);

        customizers.orderedStream().forEach(c -> c.customize(repo));

        return repo;
    }

    /** {@inheritDoc} */
    @Override public void setImportMetadata(AnnotationMetadata importMetadata) {
        Map<String, Object> attrs = importMetadata.getAnnotationAttributes(EnableIgniteHttpSession.class.getName());

        if (attrs != null)
            sessionMapName = (String)attrs.get("sessionMapName");
    }
}
