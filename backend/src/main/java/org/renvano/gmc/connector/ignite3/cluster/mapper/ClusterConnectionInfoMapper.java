package org.renvano.gmc.connector.ignite3.cluster.mapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.ignite.rest.client.model.LoginBody;
import org.apache.ignite3.client.BasicAuthenticator;
import org.apache.ignite3.client.IgniteClientAuthenticator;
import org.renvano.gmc.api.client.connector.ignite3.message.AttachClusterResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.ConnectionResponse;
import org.renvano.gmc.connector.ignite3.cluster.dto.Ignite3Connection;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

/**
 * Cluster connection info mapper.
 */
public class ClusterConnectionInfoMapper {
    /** Basic auth header prefix. */
    public static final String BASIC_AUTH_PREFIX = "Basic ";

    /** Bearer auth header prefix. */
    public static final String BEARER_AUTH_PREFIX = "Bearer ";

    /**
     * Map Ignite 3 connection into response.
     *
     * @param conn Ignite 3 connection.
     * @return Attach cluster response.
     */
    public static AttachClusterResponse map(Ignite3Connection conn) {
        return new AttachClusterResponse()
                .setConnectionId(conn.getId())
                .setClusterId(conn.getClusterId())
                .setClusterName(conn.getClusterName());
    }

    /**
     * Map Ignite 3 connection into connection response.
     *
     * @param conn Ignite 3 connection.
     * @return Connection response.
     */
    public static ConnectionResponse toConnectionResponse(Ignite3Connection conn) {
        return new ConnectionResponse(conn.getUrl().toString(), conn.getUsername(), conn.getClientAddresses(),
                conn.getClientTlsEnabled(), conn.getClusterName());
    }

    /**
     * Create basic authentication header from encoded credentials string.
     *
     * @param encodedCredentials Encoded credentials.
     */
    @Nullable
    public static String toBasicAuthenticationHeader(@Nullable String encodedCredentials) {
        if (!StringUtils.hasText(encodedCredentials))
            return null;

        return BASIC_AUTH_PREFIX + encodedCredentials;
    }

    /**
     * Create basic authentication header for provided credentials.
     *
     * @param username Username.
     * @param pwd      Password.
     */
    public static String toBasicAuthenticationHeader(String username, String pwd) {
        String credentialsStr = username + ":" + pwd;

        byte[] encodedBytes = Base64.getEncoder().encode(credentialsStr.getBytes(StandardCharsets.ISO_8859_1));

        return toBasicAuthenticationHeader(new String(encodedBytes, StandardCharsets.ISO_8859_1));
    }

    /**
     * Extract username from basic authentication header. <b>NOTE: </b> Header is assumed to be correctly composed.
     *
     * @param basicAuthHdr Header to extract username from.
     * @return Extracted username.
     */
    @Nullable
    public static String extractUsername(@Nullable String basicAuthHdr) {
        if (!StringUtils.hasText(basicAuthHdr))
            return null;

        return toLoginBody(basicAuthHdr).getUsername();
    }

    /**
     * Extract password from basic auth header. <b>NOTE: </b> Header is assumed to be correctly composed.
     *
     * @param basicAuthHdr Basic auth header to extract password from.
     * @return Extracted password.
     */
    @Nullable
    public static String extractPassword(@Nullable String basicAuthHdr) {
        if (!StringUtils.hasText(basicAuthHdr))
            return null;

        return toLoginBody(basicAuthHdr).getPassword();
    }

    /**
     * Create bearer auth header.
     *
     * @param token Auth token.
     * @return Bearer auth header.
     */
    public static String toBearerAuthenticationHeader(String token) {
        return "Bearer " + token;
    }

    /**
     * Extract {@link LoginBody} from basic auth header.
     *
     * @param basicAuthHdr Header to extract {@link LoginBody} from.
     * @return Extracted {@link LoginBody}.
     */
    public static LoginBody toLoginBody(String basicAuthHdr) {
        return toLoginBody(basicAuthHdr, Base64.getDecoder());
    }

    /**
     * Extract {@link LoginBody} from basic auth header.
     *
     * @param basicAuthHdr Header to extract {@link LoginBody} from.
     * @param decoder      Decoder to use.
     * @return Extracted {@link LoginBody}.
     */
    public static LoginBody toLoginBody(String basicAuthHdr, Base64.Decoder decoder) {
        if (StringUtils.hasText(basicAuthHdr) && !basicAuthHdr.startsWith(BASIC_AUTH_PREFIX))
            throw new IllegalArgumentException("Basic authentication header is missing");

        // Split on the first colon only, the password may contain colons or be empty.
        String[] arr = new String(decoder.decode(
                basicAuthHdr.substring(BASIC_AUTH_PREFIX.length())), StandardCharsets.ISO_8859_1
        )
                .split(":", 2);

        String username = arr[0];
        String pwd = arr[1];

        return new LoginBody().username(username)
                .password(pwd);
    }

    /**
     * Map basic authentication header into Ignite basic client authenticator.
     *
     * @param basicAuthHdr Basic auth header.
     * @return Ignite basic client authenticator.
     */
    public static IgniteClientAuthenticator toBasicClientAuthenticator(@Nullable String basicAuthHdr) {
        if (!StringUtils.hasText(basicAuthHdr))
            return null;

        LoginBody body = toLoginBody(basicAuthHdr);

        return BasicAuthenticator.builder()
                .username(body.getUsername())
                .password(body.getPassword())
                .build();
    }
}
