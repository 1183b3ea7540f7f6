/*
 * Sits in front of the WebSocket handler and updates application services whenever a connection
 * opens or closes, then always passes the event on to the delegate. Connections are told apart by
 * URI path, compared without regard to case. Browser sessions map to an account id taken from the
 * authenticated principal. Agent sessions map to the cluster id from the Cluster-Id handshake
 * header. Connector sessions map to values stored in the session attributes. The running flag
 * turns false when the Spring context closes; after that, session, topology and feature services
 * are no longer updated, while logging, rate-limit bookkeeping and connector list sending still
 * happen.
 */
package org.renvano.gmc.web.socket;

import java.security.Principal;
import java.util.Map;
import java.util.UUID;

import org.renvano.gmc.common.Utils;
import org.renvano.gmc.connector.dto.ConnectorSession;
import org.renvano.gmc.connector.service.ConnectorService;
import org.renvano.gmc.connector.service.ConnectorSessionService;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.service.ClusterSessionService;
import org.renvano.gmc.service.ClusterTopologyService;
import org.renvano.gmc.services.feature.config.InMemoryFeatureConfigurationProvider;
import org.renvano.gmc.services.ratelimiter.WebsocketRateSessionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.WebSocketHandlerDecorator;

import static org.renvano.gmc.web.socket.WebSocketConfig.AGENTS_PATH;
import static org.renvano.gmc.web.socket.WebSocketConfig.BROWSERS_PATH;
import static org.renvano.gmc.web.socket.WebSocketConfig.CLUSTER_ID_HEADER;
import static org.renvano.gmc.web.socket.WebSocketConfig.CONNECTORS_PATH;

/**
 * Tracks browser, cluster agent and connector WebSocket connections and updates
 * the related sessions when they connect or disconnect.
 */
@Component
public class WebSocketConnectionHandler extends WebSocketHandlerDecorator implements ApplicationListener<ContextClosedEvent> {

    /** Logger. */
    private final static Logger log = LoggerFactory.getLogger(WebSocketConnectionHandler.class);

    /** */
    private final ClusterService clusterSrvc;

    /** */
    private final ConnectorService connectorSrvc;

    /** */
    private final ClusterSessionService clusterSesSrvc;

    /** */
    private final ConnectorSessionService connectorSesSrvc;

    /** */
    private final ClusterTopologyService clusterTopSrvc;

    /** Rate limiting service */
    private final WebsocketRateSessionService rateSesSvc;

    /** Feature configuration provider service. */
    private final InMemoryFeatureConfigurationProvider featureConfigurationProvider;

    /** Session account mapping service. */
    private final SessionAccountMapping sesAccountMapping;

    /** True while application is running. */
    private volatile boolean running = true;

    /**
     * @param delegate Delegate websocket handler.
     * @param clusterSrvc Cluster service.
     * @param connectorSrvc Connector service.
     * @param clusterSesSrvc Cluster session service.
     * @param connectorSesSrvc Connector session service.
     * @param clusterTopSrvc Cluster topology service.
     * @param rateSesSvc Rate limit service.
     * @param featureConfigurationProvider Feature configuration provider service.
     * @param sesAccountMapping Session account mapping service.
     */
    public WebSocketConnectionHandler(
        WebSocketHandler delegate,
        ClusterService clusterSrvc,
        ConnectorService connectorSrvc,
        ClusterSessionService clusterSesSrvc,
        ConnectorSessionService connectorSesSrvc,
        ClusterTopologyService clusterTopSrvc,
        WebsocketRateSessionService rateSesSvc, InMemoryFeatureConfigurationProvider featureConfigurationProvider,
        SessionAccountMapping sesAccountMapping) {
        // The delegate receives every event after this class has done its own bookkeeping.
        super(delegate);

        this.clusterSrvc = clusterSrvc;
        this.connectorSrvc = connectorSrvc;
        this.clusterSesSrvc = clusterSesSrvc;
        this.connectorSesSrvc = connectorSesSrvc;
        this.clusterTopSrvc = clusterTopSrvc;
        this.rateSesSvc = rateSesSvc;
        this.featureConfigurationProvider = featureConfigurationProvider;
        this.sesAccountMapping = sesAccountMapping;
    }

    /** {@inheritDoc} */
    @Override public void afterConnectionEstablished(WebSocketSession ses) throws Exception {
        // A session without a URI is not tracked but is still passed to the delegate.
        if (ses.getUri() != null) {
            String sesId = ses.getId();
            String path = ses.getUri().getPath();

            if (BROWSERS_PATH.equalsIgnoreCase(path)) {
                // A null id means the principal is not an Authentication holding an Account. In
                // that case the session is not mapped.
                UUID accId = getAccountId(ses);

                if (accId != null) {
                    log.info("Browser connected [accountId={}, sessionId={}] ", accId, sesId);

                    sesAccountMapping.put(sesId, accId);
                }
            }
            else if (AGENTS_PATH.equalsIgnoreCase(path)) {
                UUID clusterId = getClusterId(ses);

                if (clusterId != null) {
                    log.info("Cluster agent connected [clusterId={}, sessionId={}] ", clusterId, sesId);

                    // Rate-limit registration happens even during shutdown. The three calls below
                    // run only while the context is still running, in the order: open session,
                    // mark topology connected, load feature configuration.
                    rateSesSvc.registerSession(clusterId, ses);

                    if (running) {
                        clusterSesSrvc.openSession(sesId, clusterId);

                        clusterTopSrvc.clusterConnected(clusterId);

                        featureConfigurationProvider.loadConfiguration(clusterId);
                    }
                }
            }
            else if (CONNECTORS_PATH.equalsIgnoreCase(path) && running) {
                // During shutdown, connector connections skip this block completely and are only
                // passed to the delegate.
                Map<String, Object> attrs = ses.getAttributes();

                // These values are read from the session attributes. A value of another type
                // causes a ClassCastException here.
                String sesToken = (String)attrs.get("connector_token");
                UUID accId = (UUID)attrs.get("connector_acc_id");
                String name = (String)attrs.get("connector_name");

                // openSession returns the stored connector session. If its WebSocket session id is
                // not this one, another connection holds the session, so this socket is closed.
                ConnectorSession newSes = connectorSesSrvc.openSession(sesId, name, accId, sesToken);

                if (!newSes.getWsSessionId().equals(sesId)) {
                    log.info("Race occurred during connector[name={}, accId={}] connection. Closing connection.", name, accId);

                    ses.close();
                }

                // The connector list is sent to the account even when the socket was just closed
                // because of the race.
                connectorSrvc.sendConnectorList(accId);

                log.info("Connector connected [sessionId={}] ", sesId);
            }
        }

        super.afterConnectionEstablished(ses);
    }

    /** {@inheritDoc} */
    @Override public void afterConnectionClosed(WebSocketSession ses, CloseStatus status) throws Exception {
        // Session removal mirrors the connect path, using the same account lookup.
        if (ses.getUri() != null) {
            String sesId = ses.getId();
            String path = ses.getUri().getPath();

            if (BROWSERS_PATH.equalsIgnoreCase(path)) {
                UUID accId = getAccountId(ses);

                if (accId != null) {
                    log.info("Browser disconnected [accountId={}, sessionId={} statusCode={}, reason={}]",
                        accId, sesId, status.getCode(), status.getReason());

                    sesAccountMapping.remove(sesId);
                }
            }
            else if (AGENTS_PATH.equalsIgnoreCase(path)) {
                UUID clusterId = getClusterId(ses);

                if (clusterId != null) {
                    log.info("Cluster agent disconnected [clusterId={}, sessionId={}, statusCode={}, reason={}]",
                        clusterId, sesId, status.getCode(), status.getReason());

                    // Rate-limit state is removed by cluster id, not session id. After that, while
                    // running, the code closes the session, saves the offline topology, marks the
                    // cluster disconnected and unloads feature configuration.
                    rateSesSvc.unregisterSessionOf(clusterId);

                    if (running) {
                        clusterSesSrvc.closeSession(sesId);
                        clusterTopSrvc.saveOfflineTopology(clusterId);
                        clusterSrvc.clusterDisconnected(clusterId);
                        featureConfigurationProvider.unloadConfiguration(clusterId);
                    }
                }
            }
            else if (CONNECTORS_PATH.equalsIgnoreCase(path)) {
                log.info("Connector disconnected [sessionId={}] ", sesId);

                if (running) {
                    // The connector's WebSocket session id is closed in both the cluster and
                    // connector session services.
                    clusterSesSrvc.closeSession(sesId);

                    connectorSesSrvc.closeSession(sesId);
                }

                // The connector list is sent even during shutdown. If the attribute is missing, it
                // is sent with a null account id.
                Map<String, Object> attrs = ses.getAttributes();

                UUID accId = (UUID)attrs.get("connector_acc_id");

                connectorSrvc.sendConnectorList(accId);
            }
        }

        super.afterConnectionClosed(ses, status);
    }

    /** {@inheritDoc} */
    @Override public void onApplicationEvent(ContextClosedEvent event) {
        // The field is volatile, so connection threads see the change as soon as it is made.
        running = false;
    }

    /**
     * @param ses Session.
     */
    private UUID getAccountId(WebSocketSession ses) {
        // Returns the Account id only when the WebSocket principal is an Authentication whose own
        // principal is an Account; otherwise returns null.
        Principal auth = ses.getPrincipal();

        if (auth instanceof Authentication) {
            Object acc = ((Authentication)auth).getPrincipal();

            if (acc instanceof Account)
                return ((Account)acc).getId();
        }

        return null;
    }

    /**
     * @param ses Session.
     */
    private UUID getClusterId(WebSocketSession ses) {
        // Only the first Cluster-Id header value is used. When the conversion gives null, callers
        // skip agent tracking.
        String clusterId = ses.getHandshakeHeaders().getFirst(CLUSTER_ID_HEADER);

        return Utils.toUUID(clusterId);
    }
}
