/*
 * Decides whether a connector may open a WebSocket connection. It checks request headers in a
 * fixed order: name, version, session token, then authentication. A connector authenticates either
 * with a shared embedded token or with Base64-decoded credentials matched against the stored
 * password hash. A name that is already active for the same account is turned away. On success the
 * token, account id and name go into the handshake attributes for later handlers, and once the
 * application context closes every further handshake is refused.
 */
package org.renvano.gmc.web.socket.interceptor;

import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.rest.client.model.LoginBody;
import org.renvano.gmc.connector.config.EmbeddedConnectorService;
import org.renvano.gmc.connector.ignite3.cluster.mapper.ClusterConnectionInfoMapper;
import org.renvano.gmc.connector.service.ConnectorSessionService;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.repository.ConnectorSessionRepository;
import org.renvano.gmc.service.AccountDetailsService;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

/** Connector handshake interceptor. */
@Component
@RequiredArgsConstructor
@SuppressWarnings({"NullableProblems", "unused"})
@Slf4j
public class ConnectorHandshakeInterceptor implements HandshakeInterceptor, ApplicationListener<ContextClosedEvent> {
    /** Default supported version of GMC connector. */
    public static final String DEFAULT_SUPPORTED_VERSIONS = Stream.of(
            "1.0.0"
    ).collect(Collectors.joining());

    /** Connector session token attribute name. */
    public static final String CONNECTOR_SESSION_TOKEN_ATTR = "connector_token";

    /** Account id stored in websocket session attributes. */
    public static final String CONNECTOR_ACCOUNT_ATTR = "connector_acc_id";

    /** Connector name attribute. */
    public static final String CONNECTOR_NAME_ATTR = "connector_name";

    /** Set of supported versions. */
    @Value("${control.connector.supported.versions:#{T(org.renvano.gmc.web.socket.interceptor.ConnectorHandshakeInterceptor)"
            + ".DEFAULT_SUPPORTED_VERSIONS}}")
    private final Set<String> supportedVers;

    /** Account details service. */
    private final AccountDetailsService userDetailsSrvc;

    /** Encoder. */
    private final PasswordEncoder encoder;

    /** Connector session service. */
    private final ConnectorSessionService connectorSessionSrvc;

    /** Embedded connector token. */
    @Value("${control.connector.embedded.token:#{null}}")
    private String embeddedConnectorToken;

    /** Indicate that context is not closed yet. */
    private volatile boolean running = true;

    /** {@inheritDoc} */
    @Override public boolean beforeHandshake(ServerHttpRequest req, ServerHttpResponse res,
            WebSocketHandler wsHnd, Map<String, Object> attrs) {
        // This check sets no status code. The flag is volatile so the write made by the
        // context-close listener thread is seen by handshake threads.
        if (!running)
            return false;

        try {
            // getFirst returns null when the header is absent, and isBlank treats null, empty and
            // whitespace-only values alike.
            String conName = req.getHeaders().getFirst("Connector-Name");

            if (StringUtils.isBlank(conName)) {
                log.warn("Detected connection from connector with invalid name.");

                res.setStatusCode(HttpStatus.BAD_REQUEST);

                return false;
            }

            String conVer = req.getHeaders().getFirst("Connector-Version");

            // The version must equal a configured entry exactly; with the default set, "1.0.0"
            // passes while "1.0" or a missing header is rejected.
            if (!supportedVers.contains(conVer)) {
                log.warn("Detected connection from connector with unsupported version [connectorName={}, version={}]",
                        conName, conVer);

                res.setStatusCode(HttpStatus.BAD_REQUEST);

                return false;
            }

            // The session token is only required to be non-blank here; its value is passed on
            // unchecked through the attributes.
            String sesToken = req.getHeaders().getFirst("Connector-Session-Token");

            if (StringUtils.isBlank(sesToken)) {
                log.warn("Detected connection from connector with undefined session token [connectorName={}, version={}]",
                        conName, conVer);

                res.setStatusCode(HttpStatus.BAD_REQUEST);

                return false;
            }

            String authToken = req.getHeaders().getFirst("Connector-Auth-Token");
            String authHeader = req.getHeaders().getFirst("Connector-Auth-Header");
            // At least one auth header must be non-blank; when both are present the token branch
            // below wins and the header is ignored.
            if (StringUtils.isAllBlank(authToken, authHeader)) {
                log.warn("Detected connection from connector with invalid auth setting [connectorName={}, version={}]",
                        conName, conVer);

                res.setStatusCode(HttpStatus.BAD_REQUEST);

                return false;
            }

            // Stays null if credential login resolves a user that is not an Account, and that null
            // is then used for the active-session lookup and stored as the account attribute.
            UUID accId = null;

            // Token authentication is used for embedded connector and takes precedence over the auth header.
            if (StringUtils.isNotBlank(authToken)) {
                // Without the configuration property, the comparison falls back to the built-in
                // embedded connector token constant.
                String embeddedToken = Objects.requireNonNullElse(embeddedConnectorToken,
                        EmbeddedConnectorService.EMBEDDED_CONNECTOR_TOKEN);

                // Plain case-sensitive string equality.
                if (!authToken.equals(embeddedToken)) {
                    log.warn("Detected connection from connector with invalid auth token [connectorName={}, version={}]",
                            conName, conVer);

                    res.setStatusCode(HttpStatus.BAD_REQUEST);

                    return false;
                }

                log.trace("Connector successfully passed handshake using token authentication [connectorName={}, version={}]",
                        conName, conVer);

                // All token-authenticated connectors share this one fixed account id, so their
                // names must be unique across that account.
                accId = ConnectorSessionRepository.EMBEDDED_CONNECTOR_ACCOUNT_ID;
            } else {
                // The auth header is Base64-decoded into a username and password pair.
                LoginBody loginBody = ClusterConnectionInfoMapper.toLoginBody(authHeader, Base64.getDecoder());
                // Any exception from this lookup, such as one for an unknown user, reaches the
                // catch block and is rethrown instead of producing a 400 response.
                UserDetails acc = userDetailsSrvc.loadUserByUsername(loginBody.getUsername());

                // Compares the raw password from the header with the stored encoded password using
                // the configured encoder.
                if (!encoder.matches(loginBody.getPassword(), acc.getPassword())) {
                    log.warn("Detected connection from connector with invalid auth credentials [connectorName={}, version={}]",
                            conName, conVer);

                    res.setStatusCode(HttpStatus.BAD_REQUEST);

                    return false;
                }

                log.trace("Connector successfully passed handshake using auth credentials authentication"
                                + " [connectorName={}, username={}, version={}]",
                        conName, loginBody.getUsername(), conVer);

                // Only Account instances supply an id; any other UserDetails leaves accId null.
                if (acc instanceof Account)
                    accId = ((Account)acc).getId();
            }

            // Verify that there is no active session for this connector, as two connectors with the same name
            // will not work correctly.
            boolean connectorIsActive = connectorSessionSrvc.getAllActiveSessions(accId).stream()
                    .anyMatch(ses -> conName.equals(ses.getName()));

            // Names are compared only within the account's active sessions, so the same name under
            // a different account is accepted.
            if (connectorIsActive) {
                log.warn("Detected connection from connector which is already connected [connectorName={}, version={}]",
                        conName, conVer);

                // Every rejection in this method uses 400, so a client cannot tell a bad version
                // from bad credentials by status alone.
                res.setStatusCode(HttpStatus.BAD_REQUEST);

                return false;
            }

            // Returning true after these puts makes the framework copy the attributes into the new
            // WebSocket session, where later handlers read them by these keys.
            attrs.put(CONNECTOR_SESSION_TOKEN_ATTR, sesToken);
            attrs.put(CONNECTOR_ACCOUNT_ATTR, accId);
            attrs.put(CONNECTOR_NAME_ATTR, conName);

            return true;
        } catch (Exception e) {
            // The exception is logged here and rethrown, so the framework handles the failed
            // handshake itself.
            log.error("Error occurred during connector handshake", e);

            throw e;
        }
    }

    /** {@inheritDoc} */
    @Override public void afterHandshake(ServerHttpRequest req, ServerHttpResponse res,
            WebSocketHandler wsHnd, Exception e) {
        // No-op.
    }

    /** {@inheritDoc} */
    @Override public void onApplicationEvent(ContextClosedEvent evt) {
        // The flag is set once and never reset, so handshakes stay refused for the rest of this
        // bean's life.
        running = false;
    }
}
