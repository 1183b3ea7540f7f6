/*
 * A Spring service that builds Ignite3ClientImpl instances. Both create overloads cache the result
 * in the "apiClient" cache, keyed by a list of their arguments, so repeated calls with equal
 * arguments get the same client. The Basic-only overload rejects a non-Basic header. The
 * two-header overload keys on the Bearer header but builds the client with the Basic one.
 */
package org.renvano.gmc.connector.client.rest;

import java.net.URL;
import java.util.List;

import org.renvano.gmc.api.client.connector.ignite3.exception.ClusterAuthenticationException;
import org.jetbrains.annotations.Nullable;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/** Factory for Ignite 3 REST client creation. */
@Service
public class Ignite3ConnectionFactory {
    /** */
    @Cacheable(
            cacheNames = "apiClient",
            cacheManager = "localMapCacheManager",
            key = "T(java.util.Arrays).asList(#a0, #a1, #a2, #a3)")
    public Ignite3Client create(
            URL connectionUrl,
            @Nullable String authHdr,
            @Nullable List<String> clientAddresses,
            @Nullable Boolean clientTls
    ) {
        // Java assertions run only when the JVM is started with -ea; otherwise a null URL reaches
        // the constructor.
        assert connectionUrl != null;

        // A null or blank header is allowed through. Any other header must start with "Basic ", so
        // for example "Bearer abc" throws ClusterAuthenticationException.
        if (StringUtils.hasText(authHdr) && !authHdr.startsWith("Basic "))
            throw new ClusterAuthenticationException();

        return new Ignite3ClientImpl(connectionUrl, authHdr, clientAddresses, clientTls);
    }

    /** */
    public Ignite3Client createNotCacheable(
            URL connectionUrl,
            @Nullable String authHdr,
            @Nullable List<String> clientAddresses,
            @Nullable Boolean clientTls
    ) {
        // This calls create on this instance rather than through the Spring proxy, so with
        // proxy-based caching the cache is bypassed and a fresh client is built on every call.
        return create(connectionUrl, authHdr, clientAddresses, clientTls);
    }

    /**
     * Creates a client authenticated with the Basic header; the Bearer header is only checked
     * and takes part in the cache key (in place of the Basic one, so the calls with the Bearer header find it).
     */
    @Cacheable(
            cacheNames = "apiClient",
            cacheManager = "localMapCacheManager",
            key = "T(java.util.Arrays).asList(#a0, #a2, #a3, #a4)")
    public Ignite3Client create(
            URL connectionUrl,
            String basicAuthHdr,
            String bearerAuthHdr,
            @Nullable List<String> clientAddresses,
            @Nullable Boolean clientTls
    ) {
        assert connectionUrl != null;
        // These checks also run only under -ea. Both headers must be non-blank and carry the right
        // scheme prefix.
        assert StringUtils.hasText(basicAuthHdr) && basicAuthHdr.startsWith("Basic ");
        assert StringUtils.hasText(bearerAuthHdr) && bearerAuthHdr.startsWith("Bearer ");

        // The Bearer header is not passed on, so REST and thin-client authentication both use the
        // Basic header.
        return new Ignite3ClientImpl(connectionUrl, basicAuthHdr, clientAddresses, clientTls);
    }
}
