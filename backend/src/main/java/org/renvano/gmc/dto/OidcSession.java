package org.renvano.gmc.dto;

import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import java.util.concurrent.ConcurrentHashMap;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.SessionScope;

/**
 * OpenID Connect session data.
 */
@NoArgsConstructor
@Data
@Component
@SessionScope
@Accessors(chain = true)
public class OidcSession {
    /** OIDC provider name. */
    private volatile String provider;

    /** Access token. */
    private volatile OAuth2AccessToken accessToken;

    /** Refresh token. */
    private volatile OAuth2RefreshToken refreshToken;

    private volatile OidcIdToken idToken;

    private volatile String name;

    /** Set of clusters for which access token from current session was initially used. */
    private final Set<UUID> oidcClusters = ConcurrentHashMap.newKeySet();

    public OidcSession(String provider, OAuth2AccessToken accessToken, OAuth2RefreshToken refreshToken, OidcIdToken idToken) {
        this.provider = provider;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.idToken = idToken;
    }

    /**
     * @param clusterId Cluster for which access token was initially used.
     */
    public boolean rememberAccessTokenUsage(UUID clusterId) {
        return oidcClusters.add(clusterId);
    }

    /**
     * Forget that current access token was used for the cluster.
     */
    public boolean forgetAccessTokenUsage(UUID clusterId) {
        return oidcClusters.remove(clusterId);
    }

    /**
     * @return {@code true} if current access token was initially used for the cluster.
     */
    public boolean hasAccessTokenUsed(UUID clusterId) {
        return oidcClusters.contains(clusterId);
    }
}
