/*
 * Replaces org.apache.ignite.spring.sessions.EnableIgniteHttpSession (ignite-spring-session-ext, not served by any
 * registry). Called members only.
 */
package org.apache.ignite.spring.sessions;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Stores the HTTP sessions of Spring Session in an Ignite cache: registers an {@link IgniteIndexedSessionRepository}
 * on the application's {@link org.apache.ignite.Ignite} bean and the session repository filter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(IgniteHttpSessionConfiguration.class)
@Configuration(proxyBeanMethods = false)
public @interface EnableIgniteHttpSession {
    /**
     * @return Name of the cache holding the sessions.
     */
    String sessionMapName() default IgniteIndexedSessionRepository.DEFAULT_SESSION_MAP_NAME;
}
