package org.renvano.gmc.web.security;

import org.renvano.gmc.repositories.action.ActionRequestRepository;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;
import org.springframework.security.web.authentication.preauth.RequestHeaderAuthenticationFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

/**
 * The web security config for the routes used by internal system services
 */
@Configuration
@EnableWebSecurity
@Order(90)
public class InternalSecurityConfig extends WebSecurityConfigurerAdapter {
    /**
     * Route for uploading binary meta.
     */
    public final static String UPLOAD_BINARY_META_ROUTE = "/api/v1/internal/binary-meta/resources";

    public final static String ACTION_REQUEST_AUTH_HEADER_NAME = "X-ACTION-REQUEST-ID";

    private final ActionRequestRepository actionReqRepo;

    /** {@inheritDoc} */
    @Override protected void configure(HttpSecurity http) throws Exception {
        http
            .requestMatcher(new AntPathRequestMatcher(UPLOAD_BINARY_META_ROUTE))
            .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS)
            .and().csrf().ignoringRequestMatchers(new AntPathRequestMatcher(UPLOAD_BINARY_META_ROUTE))
            .and().antMatcher(UPLOAD_BINARY_META_ROUTE).authorizeRequests().antMatchers(UPLOAD_BINARY_META_ROUTE)
            .authenticated()
            .and().addFilterAfter(actionReqFilter(), AbstractPreAuthenticatedProcessingFilter.class);
    }

    /**
     * The filter used to authenticate actions requests.
     *
     * @return The filter for authentication/authorization on per request basis.
     */
    private RequestHeaderAuthenticationFilter actionReqFilter() {
        RequestHeaderAuthenticationFilter authFilter = new RequestHeaderAuthenticationFilter();
        authFilter.setPrincipalRequestHeader(ACTION_REQUEST_AUTH_HEADER_NAME);
        authFilter.setExceptionIfHeaderMissing(false);
        authFilter.setRequiresAuthenticationRequestMatcher(new AntPathRequestMatcher(UPLOAD_BINARY_META_ROUTE));
        authFilter.setAuthenticationManager(new ActionRequestAuthenticationService(actionReqRepo));
        return authFilter;
    }

    public InternalSecurityConfig(ActionRequestRepository actionReqRepo) {
        this.actionReqRepo = actionReqRepo;
    }
}
