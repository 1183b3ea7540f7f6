/*
 * Converts Ignite 3 connection records into API responses and builds and parses HTTP Authorization
 * header values. Basic headers are "Basic " plus Base64 of "username:password" in ISO-8859-1.
 * toLoginBody parses them back, and the username, password and client-authenticator helpers all go
 * through it. These helpers return null for blank input instead of parsing. Bearer headers are the
 * prefix plus the token.
 */
package org.renvano.gmc.connector.ignite3.mapper;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.util.Base64;
import java.util.Base64.Decoder;

import org.apache.ignite.rest.client.model.LoginBody;
import org.apache.ignite3.client.BasicAuthenticator;
import org.apache.ignite3.client.IgniteClientAuthenticator;
import org.renvano.gmc.api.client.connector.ignite3.message.AttachClusterResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.ConnectionResponse;
import org.renvano.gmc.connector.ignite3.domain.Ignite3Connection;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

public class ClusterConnectionInfoMapper {

    /** Basic authentication prefix for {@literal Authorization} header. */
    public static final String BASIC_AUTH_PREFIX = "Basic ";

    /** Bearer authentication prefix for {@literal Authorization} header. */
    public static final String BEARER_AUTH_PREFIX = "Bearer ";

    /**
     * @param ignite3Connection Apache Ignite 3 connection.
     * @return Apache Ignite 3 cluster representation.
     */
    public static AttachClusterResponse map(Ignite3Connection ignite3Connection) {
        return new AttachClusterResponse()
                .setConnectionId(ignite3Connection.getId())
                .setClusterId(ignite3Connection.getClusterId())
                .setClusterName(ignite3Connection.getClusterName());
    }

    public static ConnectionResponse toConnectionResponse(Ignite3Connection connection) {
        // The argument order must match ConnectionResponse's constructor. The URL is sent as its
        // string form.
        return new ConnectionResponse(
                connection.getUrl().toString(),
                connection.getUsername(),
                connection.getClientAddresses(),
                connection.getClientTlsEnabled(),
                connection.getClusterName());
    }

    /**
     * Null, empty and whitespace-only input all give null, so a missing credential passes through
     * as no header.
     */
    public static @Nullable String toBasicAuthenticationHeader(@Nullable String encodedCredentials) {
        if (!StringUtils.hasText(encodedCredentials)) {
            return null;
        }

        return BASIC_AUTH_PREFIX + encodedCredentials;
    }

    /**
     * Example: "admin" and "pw" become "admin:pw", encoded as "YWRtaW46cHc=", giving "Basic
     * YWRtaW46cHc=". Characters outside ISO-8859-1 are written as '?' by getBytes.
     */
    public static String toBasicAuthenticationHeader(String username, String pwd) {
        String credentialsStr = username + ':' + pwd;
        byte[] encodedBytes = Base64.getEncoder().encode(credentialsStr.getBytes(ISO_8859_1));

        // Base64 of at least ":" is never blank, so this always returns a header and never null.
        return toBasicAuthenticationHeader(new String(encodedBytes, ISO_8859_1));
    }

    /**
     * Non-blank input is fully parsed, so a value without the "Basic " prefix throws
     * IllegalArgumentException.
     */
    public static @Nullable String extractUsername(@Nullable String basicAuthHdr) {
        if (!StringUtils.hasText(basicAuthHdr)) {
            return null;
        }

        return toLoginBody(basicAuthHdr).getUsername();
    }

    public static @Nullable String extractPassword(@Nullable String basicAuthHdr) {
        if (!StringUtils.hasText(basicAuthHdr)) {
            return null;
        }

        return toLoginBody(basicAuthHdr).getPassword();
    }

    public static String toBearerAuthenticationHeader(String token) {
        return BEARER_AUTH_PREFIX + token;
    }

    /**
     * Uses the standard Base64 alphabet; the overload below accepts another decoder.
     */
    public static LoginBody toLoginBody(String basicAuthHdr) {
        return toLoginBody(basicAuthHdr, Base64.getDecoder());
    }

    public static LoginBody toLoginBody(String basicAuthHdr, Decoder decoder) {
        // Only non-blank values lacking the prefix are rejected here.
        if (StringUtils.hasText(basicAuthHdr) && !basicAuthHdr.startsWith(BASIC_AUTH_PREFIX)) {
            throw new IllegalArgumentException("Basic authentication header is missing");
        }

        // Only the first colon separates the username; the password may contain colons.
        String[] arr = new String(
                decoder.decode(basicAuthHdr.substring(BASIC_AUTH_PREFIX.length())),
                ISO_8859_1).split(":", 2);
        // Example: "Basic YWRtaW46cHc=" decodes to "admin:pw", giving ["admin", "pw"]; a decoded
        // "u:a:b" gives ["u", "a:b"].
        String username = arr[0];
        String pwd = arr[1];
        return new LoginBody().username(username).password(pwd);
    }

    /**
     * A blank header yields no authenticator; otherwise the header's username and password go into
     * a BasicAuthenticator.
     */
    public static IgniteClientAuthenticator toBasicClientAuthenticator(@Nullable String basicAuthHdr) {
        if (!StringUtils.hasText(basicAuthHdr)) {
            return null;
        }

        LoginBody body = toLoginBody(basicAuthHdr);

        return BasicAuthenticator.builder().username(body.getUsername()).password(body.getPassword()).build();
    }
}
