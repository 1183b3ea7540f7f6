/*
 * Stores HTTP sessions in an Ignite cache whose map name is a constant shared with the session
 * service, and binds spring.session properties onto the timeout field. A customizer bean applies
 * that timeout and a save mode to the Ignite repository, and a second bean re-exposes the session
 * repository under the indexed type so sessions can be found by principal.
 */
package org.renvano.gmc.sessions.config;

import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.ignite.spring.sessions.EnableIgniteHttpSession;
import org.apache.ignite.spring.sessions.IgniteIndexedSessionRepository;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.session.FindByIndexNameSessionRepository;
import org.springframework.session.SaveMode;
import org.springframework.session.Session;
import org.springframework.session.SessionRepository;
import org.springframework.session.config.SessionRepositoryCustomizer;

@Configuration
@ConfigurationProperties("spring.session")
@EnableIgniteHttpSession(sessionMapName = SessionConfiguration.SESSION_CACHE_NAME)
@Data
@Accessors(chain = true)
public class SessionConfiguration {
    public static final String SESSION_CACHE_NAME = "IgniteSessionCacheV2";
    /**
     * Held in milliseconds, with a default of 7 days (604800000 ms).
     */
    private long timeout = TimeUnit.DAYS.toMillis(7);

    @Bean
    public SessionRepositoryCustomizer<IgniteIndexedSessionRepository> customize() {
        return (IgniteIndexedSessionRepository sessionRepository) -> {
            sessionRepository.setSaveMode(SaveMode.ALWAYS);
            // The repository takes seconds, so 604800000 ms becomes 604800 s before the int cast.
            sessionRepository.setDefaultMaxInactiveInterval((int) TimeUnit.MILLISECONDS.toSeconds(timeout));
        };
    }

    @Bean
    public FindByIndexNameSessionRepository<Session> sessionRepo(SessionRepository<? extends Session> sessionRepo) {
        return (FindByIndexNameSessionRepository<Session>) sessionRepo;
    }
}
