/*
 * Guards inbound STOMP SUBSCRIBE and SEND frames whose destination carries a cluster ID, letting
 * them through only when that cluster is attached to the sender. preSend extracts the ID with
 * rawClusterId, parses it, and then applies one of three rules by destination: agent paths pass,
 * connector paths are checked against the connector session, and the rest are checked against the
 * user's account. Each rejection goes through sendErrorMessageToUser, which pushes an ERROR frame
 * to the client outbound channel and returns null to drop the original message.
 */
package org.renvano.gmc.web.socket.interceptor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.common.Utils;
import org.renvano.gmc.connector.service.ConnectorService;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.web.model.StompErrorResponse;
import org.reflections8.Reflections;
import org.reflections8.scanners.MethodAnnotationsScanner;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.annotation.SubscribeMapping;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.AbstractSubscribableChannel;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

/**
 * Interceptor for websocket messages.
 */
@Slf4j
@Component
@AllArgsConstructor
public class MessageSecurityInterceptor implements ChannelInterceptor {

    /**
     * One AntPathMatcher both tests destinations against patterns and extracts the clusterId
     * template variable.
     */
    private final PathMatcher matcher = new AntPathMatcher();

    @Qualifier("clientOutboundChannel")
    private final AbstractSubscribableChannel clientOutboundCh;

    private final ClusterService clusterSrvc;

    private final ConnectorService connector;

    private final ObjectMapper mapper;

    private static final EnumSet<StompCommand> COMMANDS = EnumSet.of(StompCommand.SUBSCRIBE, StompCommand.SEND);

    /**
     * Built once at class load, this scanner finds annotated methods across the whole package
     * tree.
     */
    private static final Reflections reflections = new Reflections("org.renvano.gmc", new MethodAnnotationsScanner());

    static final Collection<String> PATTERNS_WITH_CLUSTER_ID = Stream
        .concat(reflections.getMethodsAnnotatedWith(MessageMapping.class).stream()
            .flatMap(method -> Arrays.stream(method.getAnnotation(MessageMapping.class).value())),
            reflections.getMethodsAnnotatedWith(SubscribeMapping.class).stream()
                .flatMap(method -> Arrays.stream(method.getAnnotation(SubscribeMapping.class).value())))
        .filter(dest -> dest.contains("{clusterId}"))
        .map(dest -> "/**" + dest)
        .toList();

    private static final String AGENTS_ENDPOINTS_PATTERN = "/**/agent/**";

    private static final String CONNECTORS_ENDPOINTS_PATTERN = "/**/connector/**";

    /** {@inheritDoc} */
    @Override public Message<?> preSend(Message<?> msg, MessageChannel ch) {
        StompHeaderAccessor accessor = StompHeaderAccessor.wrap(msg);

        // Other commands, such as CONNECT or DISCONNECT, pass unchecked.
        if (!COMMANDS.contains(accessor.getCommand()))
            return msg;

        String dest = accessor.getDestination();

        if (dest == null)
            return msg;

        try {
            // Null means the destination matches no cluster-scoped pattern, so the frame is not
            // checked.
            String rawClusterId = rawClusterId(dest);
            if (rawClusterId == null)
                return msg;

            try {
                // A malformed ID makes fromString throw IllegalArgumentException, which the inner
                // catch reports with the raw value.
                UUID clusterId = UUID.fromString(rawClusterId);

                // Agent destinations need only a well-formed ID; no attachment check is made for
                // them.
                if (matcher.match(AGENTS_ENDPOINTS_PATTERN, dest))
                    return msg;

                if (matcher.match(CONNECTORS_ENDPOINTS_PATTERN, dest)) {
                    // Connector identity comes from the session attribute map; a failed cast or
                    // lookup falls to the outer catch and yields err.invalid-request.
                    UUID accId = (UUID) accessor.getSessionAttributes().get("connector_acc_id");
                    String name = (String) accessor.getSessionAttributes().get("connector_name");

                    if (connector.isClusterAttached(accId, name, clusterId))
                        return msg;

                    log.error("Detected request from cluster not attached to connector, rejected " +
                        "[connectorName={}, accountId={}, endpoint={}, clusterId={}]", name, accId, dest, rawClusterId);

                    return sendErrorMessageToUser(accessor, "err.cluster-is-not-attached-to-connector");
                }

                // All remaining destinations are checked against the account of the authenticated
                // user.
                UUID accId = Utils.getAccountId(accessor.getUser());

                if (clusterSrvc.isClusterAttached(accId, clusterId))
                    return msg;

                log.error("Detected request from cluster not attached to account, rejected " +
                    "[accountId={}, endpoint={}, clusterId={}]", accId, dest, rawClusterId);

                return sendErrorMessageToUser(accessor, "err.cluster-is-not-attached");
            }
            catch (IllegalArgumentException e) {
                // Any IllegalArgumentException raised inside the inner try, not only one from
                // parsing, is reported here as an incorrect cluster ID.
                log.error("Failed to parse cluster ID [endpoint={}, clusterId={}]", dest, rawClusterId);

                return sendErrorMessageToUser(accessor, "err.incorrect-cluster-id", rawClusterId);
            }

        }
        catch (Exception ex) {
            // Any other failure is logged with its stack trace and the frame is rejected with a
            // generic error.
            log.error("Failed to validate permissions for endpoint {}", dest, ex);

            return sendErrorMessageToUser(accessor, "err.invalid-request");
        }
    }

    /**
     * @param dest Destination.
     * @return Raw cluster ID if found or {@code null} otherwise.
     */
    private String rawClusterId(String dest) {
        // The first pattern that matches supplies the ID, so the order of the scanned list decides
        // between overlapping patterns.
        for (String ptrn : PATTERNS_WITH_CLUSTER_ID) {
            if (matcher.match(ptrn, dest))
                return matcher.extractUriTemplateVariables(ptrn, dest).get("clusterId");
        }

        return null;
    }

    /**
     * @param origAcc Original message headers.
     * @param msgCode Error message code.
     * @param msgArgs Error message arguments.
     * @return Always {@code null}, so the original message is not sent further.
     */
    private Message<?> sendErrorMessageToUser(StompHeaderAccessor origAcc, String msgCode, Object... msgArgs) {
        // The code is resolved to message text, with msgArgs filled in, such as the raw ID for
        // err.incorrect-cluster-id.
        String msg = GmcMessageSource.message(msgCode, msgArgs);

        StompHeaderAccessor errHeaders = StompHeaderAccessor.create(StompCommand.ERROR);

        errHeaders.setSessionId(origAcc.getSessionId());
        // The subscription and receipt IDs are copied from the rejected frame so the client can
        // tell which request failed; either may be null.
        errHeaders.setSubscriptionId(origAcc.getSubscriptionId());
        errHeaders.setNativeHeader("receipt-id", origAcc.getReceipt());
        errHeaders.setMessage(msg);

        StompErrorResponse res = new StompErrorResponse(msgCode, msg);

        try {
            // The JSON body holds the code and text, and the session ID in the headers routes the
            // frame to the sender's session.
            clientOutboundCh.send(
                MessageBuilder.createMessage(mapper.writeValueAsBytes(res), errHeaders.getMessageHeaders()));
        }
        catch (JsonProcessingException e) {
            // A serialisation failure is only logged, so the client receives no frame, yet the
            // original message is still dropped.
            log.warn("Can't serialise the error response: " + res);
        }

        // Returning null from preSend stops the channel from sending the message on.
        return null;
    }
}
