package org.renvano.gmc.web.security.oidc;

import java.time.Clock;
import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.dto.OidcSession;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.lang.Nullable;
import org.springframework.security.oauth2.client.endpoint.OAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.OAuth2RefreshTokenGrantRequest;
import org.springframework.security.oauth2.client.endpoint.RestClientRefreshTokenTokenResponseClient;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.endpoint.OAuth2AccessTokenResponse;
import org.springframework.session.Session;
import org.springframework.session.SessionRepository;
import org.springframework.stereotype.Component;

/**
 * Gives the OpenID Connect access token of a user's HTTP session (refreshed when it has expired)
 * and the client registrations of the configured providers.
 */
@Component
@RequiredArgsConstructor
public class OidcTokenProvider {
    /** Session attribute that holds the session scoped {@link OidcSession} bean. */
    public static final String OIDC_SESSION_ATTR = "scopedTarget.oidcSession";

    /** User's sessions repository. */
    private final SessionRepository<Session> sesRepo;

    /** Client registrations, present when OIDC providers are configured. */
    private final ObjectProvider<ClientRegistrationRepository> clientRegRepo;

    /** Clock. */
    private final Clock clock;

    /** Client of the refresh token grant. */
    private final OAuth2AccessTokenResponseClient<OAuth2RefreshTokenGrantRequest> refreshClient =
        new RestClientRefreshTokenTokenResponseClient();

    /**
     * @param sesId HTTP session ID.
     * @return Access token of the session, or {@code null} if the session has no OIDC login.
     */
    @Nullable
    public OAuth2AccessToken getAccessToken(String sesId) {
        Session ses = sesRepo.findById(sesId);

        OidcSession oidcSes = ses == null ? null : ses.getAttribute(OIDC_SESSION_ATTR);

        if (oidcSes == null || oidcSes.getAccessToken() == null)
            return null;

        OAuth2AccessToken tok = oidcSes.getAccessToken();
        Instant expiresAt = tok.getExpiresAt();

        if (expiresAt == null || expiresAt.isAfter(clock.instant()) || oidcSes.getRefreshToken() == null)
            return tok;

        OAuth2AccessTokenResponse res = refreshClient.getTokenResponse(new OAuth2RefreshTokenGrantRequest(
            getClientRegistration(oidcSes.getProvider()), tok, oidcSes.getRefreshToken()));

        oidcSes.setAccessToken(res.getAccessToken());

        if (res.getRefreshToken() != null)
            oidcSes.setRefreshToken(res.getRefreshToken());

        ses.setAttribute(OIDC_SESSION_ATTR, oidcSes);

        sesRepo.save(ses);

        return res.getAccessToken();
    }

    /**
     * @param provider Provider (registration) ID.
     * @return Client registration of the provider.
     */
    public ClientRegistration getClientRegistration(String provider) {
        ClientRegistrationRepository repo = clientRegRepo.getIfAvailable();

        ClientRegistration reg = repo == null ? null : repo.findByRegistrationId(provider);

        if (reg == null)
            throw new IllegalStateException("OpenID Connect provider is not configured: " + provider);

        return reg;
    }
}
