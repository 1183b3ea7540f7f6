/*
 * Checks a secret presented for a cluster ID against the one stored for that cluster, with an
 * in-memory cache in front of the repository. The cache is created in init, which Spring runs as a
 * PostConstruct hook, so init must run before validateSecret. When no secret is stored yet, the
 * first presented secret is saved and becomes the expected one.
 */
package org.renvano.gmc.cluster.service;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.annotation.PostConstruct;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.dto.ClusterSecret;
import org.renvano.gmc.repositories.ClusterSecretRepository;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.server.Ssl;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class ClusterSecretValidator {
    /** Repo. */
    private final ClusterSecretRepository secretRepo;

    /** Agent secret validation enabled. */
    @Value("${control.agent.secret-validation.enabled:true}")
    private final boolean validationEnabled;

    /** SSL enabled. */
    @Value("${server.ssl.enabled:false}")
    private final boolean sslEnabled;

    /** Ssl client auth. */
    @Value("${server.ssl.client-auth:NONE}")
    private final Ssl.ClientAuth clientAuth;

    /** Cluster secret cache. */
    private LoadingCache<ClusterSecret, String> clusterSecretCache;

    @PostConstruct
    public void init() {
        // Warns unless all three hold: validation on, SSL on and client auth set to WANT;
        // validation on with client auth NONE still warns.
        if (!validationEnabled || !sslEnabled || clientAuth != Ssl.ClientAuth.WANT)
            log.warn("If you want more security, so cluster can't be impersonated, you should use either " +
                    "cluster secret or mutual TLS, and that leads that you trust clusters that you connect " +
                    "to Control Center.");

        // The builder sets no size bound or expiry, so a loaded secret stays cached for the bean's
        // lifetime.
        clusterSecretCache = CacheBuilder.newBuilder().build(new CacheLoader<ClusterSecret, String>() {
            @Override public String load(ClusterSecret secret) {
                return secretRepo
                        .findById(secret.getClusterId())
                        .orElseGet(() -> {
                            // The candidate is saved under its cluster ID, so the load returns the
                            // candidate's own secret and this first check passes.
                            secretRepo.save(secret.getClusterId(), secret);

                            return secret;
                        }).getSecret();
            }
        });
    }

    /**
     * @param clusterId Cluster ID.
     * @param secret Candidate secret.
     */
    public boolean validateSecret(UUID clusterId, String secret) {
        // With validation off, any secret is accepted and neither the cache nor the repository is
        // consulted.
        if (!validationEnabled)
            return true;

        String expectedTok = clusterSecretCache.getUnchecked(new ClusterSecret().setClusterId(clusterId).setSecret(secret));

        return expectedTok.equals(secret);
    }
}
