package org.renvano.gmc.web.security;

import java.util.List;
import java.util.stream.Stream;

import jakarta.servlet.http.HttpServletResponse;

import org.renvano.gmc.config.AccountConfiguration;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.service.AccountDetailsService;
import org.renvano.gmc.service.AccountStatusChecker;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.service.TeamService;
import org.renvano.gmc.web.security.oidc.OidcLoginSuccessHandler;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.security.oauth2.client.ClientsConfiguredCondition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.expression.method.MethodSecurityExpressionHandler;
import org.springframework.security.authentication.AuthenticationEventPublisher;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.client.endpoint.RestClientAuthorizationCodeTokenResponseClient;
import org.springframework.security.oauth2.client.oidc.authentication.OidcAuthorizationCodeAuthenticationProvider;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.logout.HttpStatusReturningLogoutSuccessHandler;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

import static org.renvano.gmc.web.socket.WebSocketConfig.AGENTS_PATH;
import static org.renvano.gmc.web.socket.WebSocketConfig.BROWSERS_PATH;
import static org.renvano.gmc.web.socket.WebSocketConfig.CONNECTORS_PATH;

/**
 * Main web security: login against the account details service (or the LDAP / Active Directory provider when
 * configured), session based access to {@code /api/**} and {@code /browsers}, admin routes, CSRF with the cookie
 * repository of {@code ApplicationConfiguration}, and method security with {@link CustomMethodSecurityExpressionRoot}.
 * Internal routes have their own chain ({@link InternalSecurityConfig}).
 */
@Configuration
@EnableWebSecurity
@EnableMethodSecurity
public class WebSecurityConfig {
    /** Login processing route (form parameters {@code username} and {@code password}). */
    public static final String LOGIN_ROUTE = "/api/v1/login";

    /** Logout route. */
    public static final String LOGOUT_ROUTE = "/api/v1/logout";

    /** Routes called by clusters and the connector, which authenticate on their own (no session, no CSRF). */
    private static final RequestMatcher CLUSTER_ROUTES = new OrRequestMatcher(
        new AntPathRequestMatcher("/api/v1/metrics"),
        new AntPathRequestMatcher("/api/v1/events"),
        new AntPathRequestMatcher("/api/v1/resources/download/**"),
        new AntPathRequestMatcher("/api/v1/cluster-logs/**"),
        new AntPathRequestMatcher(AGENTS_PATH + "/**"),
        new AntPathRequestMatcher(CONNECTORS_PATH + "/**")
    );

    /**
     * @param clusterSrvc Cluster service.
     * @param teamSrvc Team service.
     * @return Expression handler of {@code @PreAuthorize} expressions.
     */
    @Bean
    static MethodSecurityExpressionHandler methodSecurityExpressionHandler(ObjectProvider<ClusterService> clusterSrvc,
        ObjectProvider<TeamService> teamSrvc) {
        return new CustomMethodSecurityExpressionHandler(clusterSrvc, teamSrvc);
    }

    /**
     * @return OIDC user service, used when OIDC providers are configured.
     */
    @Bean
    @Conditional(ClientsConfiguredCondition.class)
    public OidcUserService oidcUserService() {
        return new OidcUserService();
    }

    /**
     * @param http HTTP security builder.
     * @param providers Authentication providers (LDAP or Active Directory, when configured).
     * @param accDetailsSrvc Account details service.
     * @param pwdEncoder Password encoder of the stored accounts.
     * @param accCfg Account settings.
     * @param authEvtPublisher Publisher of authentication success and failure events.
     * @param csrfTokenRepo CSRF token repository.
     * @param oidcUserSrvc OIDC user service, present when OIDC providers are configured.
     * @param oidcLogin End of the OIDC sign-in, present when OIDC providers are configured.
     * @return Main security filter chain.
     */
    @Bean
    @Order(100)
    public SecurityFilterChain securityFilterChain(
        HttpSecurity http,
        ObjectProvider<AuthenticationProvider> providers,
        AccountDetailsService accDetailsSrvc,
        @Qualifier("passwordEncoder") PasswordEncoder pwdEncoder,
        AccountConfiguration accCfg,
        AuthenticationEventPublisher authEvtPublisher,
        CsrfTokenRepository csrfTokenRepo,
        ObjectProvider<OidcUserService> oidcUserSrvc,
        ObjectProvider<OidcLoginSuccessHandler> oidcLogin
    ) throws Exception {
        CsrfTokenRequestAttributeHandler csrfHnd = new CsrfTokenRequestAttributeHandler();

        // Load the token on every request, so the cookie is always there for the browser application.
        csrfHnd.setCsrfRequestAttributeName(null);

        HttpStatusEntryPoint unauthorized = new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED);

        if (oidcLogin.getIfAvailable() != null)
            http.oauth2Login(login -> login.successHandler(oidcLogin.getObject()));

        return http
            .authenticationManager(authenticationManager(providers, accDetailsSrvc, pwdEncoder, accCfg, authEvtPublisher,
                oidcUserSrvc.getIfAvailable()))
            .csrf(csrf -> csrf
                .csrfTokenRepository(csrfTokenRepo)
                .csrfTokenRequestHandler(csrfHnd)
                .ignoringRequestMatchers(CLUSTER_ROUTES))
            .authorizeHttpRequests(auth -> auth
                // The connector's routes are replayed in-process only (ConnectorActionService), never over HTTP.
                .requestMatchers(new AntPathRequestMatcher("/gateway/**")).denyAll()
                .requestMatchers(CLUSTER_ROUTES).permitAll()
                .requestMatchers(new AntPathRequestMatcher(LOGIN_ROUTE), new AntPathRequestMatcher(LOGOUT_ROUTE))
                    .permitAll()
                .requestMatchers(new AntPathRequestMatcher("/api/v1/admin/**")).hasAuthority(Account.ROLE_ADMIN)
                .requestMatchers(new AntPathRequestMatcher("/actuator/health/**"),
                    new AntPathRequestMatcher("/actuator/info")).permitAll()
                .requestMatchers(new AntPathRequestMatcher("/actuator/**")).hasAuthority(Account.ROLE_ADMIN)
                .requestMatchers(new AntPathRequestMatcher("/api/**"), new AntPathRequestMatcher(BROWSERS_PATH + "/**"))
                    .authenticated()
                .anyRequest().permitAll())
            .formLogin(form -> form
                .loginPage(LOGIN_ROUTE)
                .loginProcessingUrl(LOGIN_ROUTE)
                .successHandler((req, res, auth) -> res.setStatus(HttpServletResponse.SC_OK))
                .failureHandler(new SimpleUrlAuthenticationFailureHandler()))
            .logout(logout -> logout
                .logoutUrl(LOGOUT_ROUTE)
                .logoutSuccessHandler(new HttpStatusReturningLogoutSuccessHandler()))
            .exceptionHandling(ex -> ex.authenticationEntryPoint(unauthorized))
            .build();
    }

    /**
     * @param providers Configured authentication providers.
     * @param accDetailsSrvc Account details service.
     * @param pwdEncoder Password encoder of the stored accounts.
     * @param accCfg Account settings.
     * @param authEvtPublisher Publisher of authentication success and failure events.
     * @param oidcUserSrvc OIDC user service ({@code null} when no OIDC provider is configured).
     * @return The configured providers (LDAP, Active Directory), or else the stored accounts checked with the
     *      password encoder and the account status checker; and the OIDC sign-in when OIDC providers are configured.
     */
    private static AuthenticationManager authenticationManager(ObjectProvider<AuthenticationProvider> providers,
        AccountDetailsService accDetailsSrvc, PasswordEncoder pwdEncoder, AccountConfiguration accCfg,
        AuthenticationEventPublisher authEvtPublisher, OidcUserService oidcUserSrvc) {
        List<AuthenticationProvider> list = providers.orderedStream().toList();

        if (list.isEmpty()) {
            DaoAuthenticationProvider dao = new DaoAuthenticationProvider(pwdEncoder);

            dao.setUserDetailsService(accDetailsSrvc);
            dao.setPreAuthenticationChecks(new AccountStatusChecker(accCfg));

            list = List.of(dao);
        }

        if (oidcUserSrvc != null)
            list = Stream.concat(list.stream(), Stream.of(new OidcAuthorizationCodeAuthenticationProvider(
                new RestClientAuthorizationCodeTokenResponseClient(), oidcUserSrvc))).toList();

        ProviderManager mgr = new ProviderManager(list);

        mgr.setAuthenticationEventPublisher(authEvtPublisher);

        return mgr;
    }
}
