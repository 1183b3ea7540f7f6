/*
 * Builds a Spring Security filter chain that applies only to the internal binary-meta upload
 * route. The chain keeps no session, skips CSRF checks and requires an authenticated caller.
 * Callers authenticate with the action request id header, whose value goes to an
 * ActionRequestAuthenticationService backed by the injected repository. Order 90 ranks this chain
 * among the application's other filter chains, where a lower value is consulted first.
 */
package org.renvano.gmc.web.security;

import org.renvano.gmc.repositories.action.ActionRequestRepository;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;
import org.springframework.security.web.authentication.preauth.RequestHeaderAuthenticationFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

/**
 * The web security config for the routes used by internal system services
 */
@Configuration
@EnableWebSecurity
public class InternalSecurityConfig {
    /**
     * Route for uploading binary meta.
     */
    public final static String UPLOAD_BINARY_META_ROUTE = "/api/v1/internal/binary-meta/resources";

    /**
     * Its value becomes the pre-authenticated principal for each request.
     */
    public final static String ACTION_REQUEST_AUTH_HEADER_NAME = "X-ACTION-REQUEST-ID";

    private final ActionRequestRepository actionReqRepo;

    /**
     * Security filter chain of the internal routes.
     *
     * @param http HTTP security builder.
     * @return Filter chain.
     */
    @Bean
    @Order(90)
    public SecurityFilterChain internalSecurityFilterChain(HttpSecurity http) throws Exception {
        // One matcher drives chain selection, the CSRF exemption and the authorization rule, so
        // all three cover exactly the same path.
        AntPathRequestMatcher route = new AntPathRequestMatcher(UPLOAD_BINARY_META_ROUTE);

        // STATELESS means no HTTP session is kept, so every request must carry the header again.
        return http
            .securityMatcher(route)
            .sessionManagement(ses -> ses.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            .csrf(csrf -> csrf.ignoringRequestMatchers(route))
            .authorizeHttpRequests(auth -> auth.requestMatchers(route).authenticated())
            .addFilterAfter(actionReqFilter(), AbstractPreAuthenticatedProcessingFilter.class)
            .build();
    }

    /**
     * The filter used to authenticate actions requests.
     *
     * @return The filter for authentication/authorization on per request basis.
     */
    private RequestHeaderAuthenticationFilter actionReqFilter() {
        RequestHeaderAuthenticationFilter authFilter = new RequestHeaderAuthenticationFilter();
        authFilter.setPrincipalRequestHeader(ACTION_REQUEST_AUTH_HEADER_NAME);
        // A request without the header is not rejected here; it stays unauthenticated and the
        // authenticated() rule then denies it.
        authFilter.setExceptionIfHeaderMissing(false);
        authFilter.setRequiresAuthenticationRequestMatcher(new AntPathRequestMatcher(UPLOAD_BINARY_META_ROUTE));
        // The service acts as the authentication manager and decides whether the header value is
        // accepted.
        authFilter.setAuthenticationManager(new ActionRequestAuthenticationService(actionReqRepo));
        return authFilter;
    }

    public InternalSecurityConfig(ActionRequestRepository actionReqRepo) {
        this.actionReqRepo = actionReqRepo;
    }
}
