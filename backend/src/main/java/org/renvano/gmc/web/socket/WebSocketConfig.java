/*
 * Sets up STOMP messaging over WebSocket with three endpoints, for agents, connectors and
 * browsers, which all share one Jetty-based handshake handler. When broker relay properties are
 * present, messages go through an external STOMP broker relay; otherwise they go to an in-memory
 * broker. Both brokers use the same single-thread heartbeat scheduler. The inbound, outbound and
 * broker channels get their interceptors and fixed-size thread pools from WebSocketProperties, and
 * the connection handler is attached as the transport decorator. Authenticated principals are
 * wrapped at handshake so that the session's user name becomes the account id, which user
 * destinations then use.
 */
package org.renvano.gmc.web.socket;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.Principal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.eclipse.jetty.websocket.api.Configurable;
import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.web.resolver.PredicateArgumentResolver;
import org.renvano.gmc.web.socket.interceptor.AgentHandshakeInterceptor;
import org.renvano.gmc.web.socket.interceptor.AgentSessionInterceptor;
import org.renvano.gmc.web.socket.interceptor.ConnectorHandshakeInterceptor;
import org.renvano.gmc.web.socket.interceptor.ConnectorSessionInterceptor;
import org.renvano.gmc.web.socket.interceptor.EscapeSlashesInterceptor;
import org.renvano.gmc.web.socket.interceptor.MessageNumberInterceptor;
import org.renvano.gmc.web.socket.interceptor.MessageSecurityInterceptor;
import org.renvano.gmc.web.socket.interceptor.ReceiptMessageInterceptor;
import org.renvano.gmc.web.socket.interceptor.SubscribableMessageInterceptor;
import org.renvano.gmc.web.socket.interceptor.WebSocketFeatureConfigurationInterceptor;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.convert.ConversionService;
import org.springframework.data.querydsl.SimpleEntityPathResolver;
import org.springframework.data.querydsl.binding.QuerydslBindingsFactory;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.converter.MessageConverter;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.handler.invocation.HandlerMethodArgumentResolver;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.web.messaging.MessageSecurityMetadataSourceRegistry;
import org.springframework.security.config.annotation.web.socket.AbstractSecurityWebSocketMessageBrokerConfigurer;
import org.springframework.security.core.Authentication;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketTransportRegistration;
import org.springframework.web.socket.messaging.StompSubProtocolErrorHandler;
import org.springframework.web.socket.server.jetty.JettyRequestUpgradeStrategy;
import org.springframework.web.socket.server.support.DefaultHandshakeHandler;
import org.springframework.web.socket.server.support.HttpSessionHandshakeInterceptor;

/**
 * This class is used for WebSockets configuration.
 */
@Import({WebSocketMessageBrokerConfiguration.class })
@Configuration
@RequiredArgsConstructor
public class WebSocketConfig extends AbstractSecurityWebSocketMessageBrokerConfigurer {
    /** */
    public static final String CLUSTER_ID_HEADER = "Cluster-Id";

    /** */
    public static final String AGENTS_PATH = "/agents";

    /** */
    public static final String CONNECTORS_PATH = "/connectors";

    /** */
    public static final String BROWSERS_PATH = "/browsers";

    /** */
    private final static String UNRESOLVED_USERS_DEST = "/topic/unresolved.users";

    /** */
    private final static String USERS_REGISTRY_BROADCAST_DEST = "/topic/users.registry.broadcast";

    /** Default heartbeat timeout in milliseconds. */
    public static final long[] HEARTBEAT = { 10_000, 20_000 };

    /** Current agent version. */
    public static final String CURRENT_AGENT_VER = "1.0.2";

    /** */
    @Lazy
    private final MessageSecurityInterceptor msgSecurityInterceptor;

    /** */
    @Lazy
    private final AgentHandshakeInterceptor agentHandshakeInterceptor;

    /** */
    @Lazy
    private final ConnectorHandshakeInterceptor connectorHandshakeInterceptor;

    /** */
    @Lazy
    private final ReceiptMessageInterceptor receiptMsgInterceptor;

    /** */
    private final EscapeSlashesInterceptor escapeSlashesInterceptor;

    /** */
    private final AgentSessionInterceptor agentSesInterceptor;

    /** */
    private final ConnectorSessionInterceptor conSesInterceptor;

    /** */
    @Lazy
    private final WebSocketConnectionHandler connHnd;

    /** */
    private final @Value("${control.browsers.allowed-origins:}") String[] browsersAllowedOrigins;

    /** */
    private final @Qualifier("mvcConversionService") ObjectFactory<ConversionService> conversionSrvc;

    /** Inbound channel subscription interceptor */
    @Lazy private final @Qualifier("inboundChannelSubscriptionInterceptor") SubscribableMessageInterceptor inChSbscrInterceptor;

    /** Outbound channel subscription interceptor */
    @Lazy private final @Qualifier("outboundChannelSubscriptionInterceptor") SubscribableMessageInterceptor outChSbscrInterceptor;

    /** */
    private final MessageNumberInterceptor msgNumInterceptor;

    /** */
    private final WebSocketFeatureConfigurationInterceptor webSockFeatureConfigurationInterceptor;

    /** Web socket config. */
    private final WebSocketProperties wsProps;

    /** Object mapper. */
    private final ObjectMapper mapper;

    /** Smile object mapper. */
    private final @Qualifier("smileObjectMapper") ObjectMapper smileMapper;

    /** {@inheritDoc} */
    @Override public void registerStompEndpoints(StompEndpointRegistry registry) {
        // Agent clients may connect from any origin. The injected agent handshake interceptor runs
        // on every upgrade request to this path.
        registry.addEndpoint(AGENTS_PATH)
                .setAllowedOrigins("*")
                .setHandshakeHandler(handshakeHandler())
                .addInterceptors(agentHandshakeInterceptor);

        registry.addEndpoint(CONNECTORS_PATH)
                .setAllowedOrigins("*")
                .setHandshakeHandler(handshakeHandler())
                .addInterceptors(connectorHandshakeInterceptor);

        // Allowed browser origins come from the control.browsers.allowed-origins property, which
        // defaults to an empty value. The HTTP session interceptor gets an empty attribute-name
        // list, so it copies no named HTTP session attributes into the WebSocket session.
        registry.addEndpoint(BROWSERS_PATH)
                .setAllowedOrigins(browsersAllowedOrigins)
                .setHandshakeHandler(handshakeHandler())
                .addInterceptors(new HttpSessionHandshakeInterceptor(Collections.emptyList()));

        // Failures while processing client frames are reported back to the client as STOMP ERROR
        // frames.
        registry.setErrorHandler(new StompSubProtocolErrorHandler());
    }

    /** {@inheritDoc} */
    @Override public void configureMessageBroker(MessageBrokerRegistry registry) {
        // With preserve-publish-order on, messages to one client session are delivered in the
        // order they were published. /topic is both an application prefix and the broker prefix,
        // so a SEND to /topic can reach annotated handler methods as well as the broker.
        registry.setPreservePublishOrder(true).setApplicationDestinationPrefixes("/app", "/user", "/topic").setUserDestinationPrefix("/user");

        // With no relay configured, the in-memory broker is used. HEARTBEAT {10000, 20000} means
        // the server sends a heartbeat every 10 s and expects one from the client at least every
        // 20 s. The simple broker needs the task scheduler to do this.
        if (wsProps.getBrokerRelay() == null) {
            registry.enableSimpleBroker("/topic")
                    .setHeartbeatValue(HEARTBEAT)
                    .setTaskScheduler(getHeartbeatScheduler());
        }
        else {
            WebSocketProperties.BrokerRelay cfg = wsProps.getBrokerRelay();

            // The relay logs in to the external broker with separate client and system
            // credentials. User destinations that cannot be resolved locally are broadcast on
            // UNRESOLVED_USERS_DEST. User registries are shared between server instances over
            // USERS_REGISTRY_BROADCAST_DEST.
            registry.enableStompBrokerRelay("/topic")
                    .setClientLogin(cfg.getClientLogin())
                    .setClientPasscode(cfg.getClientPassword())
                    .setSystemLogin(cfg.getSystemLogin())
                    .setSystemPasscode(cfg.getSystemPassword())
                    .setRelayHost(cfg.getHost())
                    .setRelayPort(cfg.getPort())
                    .setUserDestinationBroadcast(UNRESOLVED_USERS_DEST)
                    .setUserRegistryBroadcast(USERS_REGISTRY_BROADCAST_DEST)
                    .setTaskScheduler(getHeartbeatScheduler());

            // The escape-slashes interceptor is added to the broker channel only in relay mode.
            // The inbound channel gets the same rule in customizeClientInboundChannel.
            registry.configureBrokerChannel()
                    .interceptors(escapeSlashesInterceptor);
        }

        // The broker channel executor has core size equal to max size, so it never grows beyond
        // channelWorkersCount threads. Extra work waits in a queue of channelQueueSize.
        registry.configureBrokerChannel()
                .taskExecutor()
                .corePoolSize(wsProps.getChannelWorkersCount())
                .maxPoolSize(wsProps.getChannelWorkersCount())
                .queueCapacity(wsProps.getChannelQueueSize());
    }

    /** {@inheritDoc} */
    @Override protected void configureInbound(MessageSecurityMetadataSourceRegistry messages) {
        // Only SUBSCRIBE frames to admin topic destinations need ROLE_ADMIN. This registry puts no
        // rule on any other message.
        messages
                .simpSubscribeDestMatchers(StompDestinationPatterns.withTopicPrefix("/admin/**"))
                    .hasAuthority("ROLE_ADMIN");
    }

    /** {@inheritDoc} */
    @Override protected boolean sameOriginDisabled() {
        // Returning true means no CSRF token is required on STOMP CONNECT frames.
        return true;
    }

    /** {@inheritDoc} */
    @Override protected void customizeClientInboundChannel(ChannelRegistration registration) {
        // preSend runs the interceptors in this list order, so msgSecurityInterceptor sees each
        // message first. If any interceptor returns null, the interceptors after it do not run.
        // The inbound pool is sized the same way as the broker channel.
        registration.interceptors(
                msgSecurityInterceptor,
                inChSbscrInterceptor,
                msgNumInterceptor,
                webSockFeatureConfigurationInterceptor,
                receiptMsgInterceptor,
                agentSesInterceptor,
                conSesInterceptor
        ).taskExecutor()
                .corePoolSize(wsProps.getChannelWorkersCount())
                .maxPoolSize(wsProps.getChannelWorkersCount())
                .queueCapacity(wsProps.getChannelQueueSize());

        // In relay mode the escape-slashes interceptor is appended after the seven above, so it
        // runs last on inbound messages.
        if (wsProps.getBrokerRelay() != null)
            registration.interceptors(escapeSlashesInterceptor);
    }

    /** {@inheritDoc} */
    @Override
    public void configureClientOutboundChannel(ChannelRegistration registration) {
        // Only the outbound subscription interceptor is added here. It is a different instance
        // from the inbound one.
        registration.interceptors(outChSbscrInterceptor)
                .taskExecutor()
                .corePoolSize(wsProps.getChannelWorkersCount())
                .maxPoolSize(wsProps.getChannelWorkersCount())
                .queueCapacity(wsProps.getChannelQueueSize());
    }

    /** {@inheritDoc} */
    @Override public boolean configureMessageConverters(List<MessageConverter> msgConverters) {
        // This converter handles application/octet-stream payloads and uses the Smile mapper.
        // Because it is added last, it is tried after the string and JSON converters.
        MappingJackson2MessageConverter smileJsonConverter = new MappingJackson2MessageConverter(MimeTypeUtils.APPLICATION_OCTET_STREAM);

        smileJsonConverter.setContentTypeResolver(new CustomContentTypeResolver());
        smileJsonConverter.setObjectMapper(smileMapper);

        MappingJackson2MessageConverter jsonConverter = new MappingJackson2MessageConverter();

        jsonConverter.setContentTypeResolver(new CustomContentTypeResolver());
        jsonConverter.setObjectMapper(mapper);

        // Converters are tried in the order string, JSON, Smile.
        msgConverters.add(new StringMessageConverter());

        msgConverters.add(jsonConverter);
        msgConverters.add(smileJsonConverter);

        // Returning false stops Spring from adding its default converters, so only these three are
        // used.
        return false;
    }

    /** Inbound channel subscription interceptor. */
    @Bean("inboundChannelSubscriptionInterceptor")
    public SubscribableMessageInterceptor inboundChannelSubscriptionInterceptor() {
        // Separate bean names keep the inbound and outbound interceptors as two distinct
        // instances. The lazy qualified fields pick them up by these names.
        return new SubscribableMessageInterceptor();
    }

    /** Outbound channel subscription interceptor. */
    @Bean("outboundChannelSubscriptionInterceptor")
    public SubscribableMessageInterceptor outboundChannelSubscriptionInterceptor() {
        return new SubscribableMessageInterceptor();
    }

    /** Handshake Handler */
    @Bean
    public DefaultHandshakeHandler handshakeHandler() {
        // Each Jetty WebSocket session is given the maximum text and binary message sizes from the
        // properties.
        JettyRequestUpgradeStrategy jettyReqUpgradeStrategy = new JettyRequestUpgradeStrategy();

        jettyReqUpgradeStrategy.addWebSocketConfigurer((Configurable configurable) -> {
            configurable.setMaxTextMessageSize(wsProps.getMaxTextMessageSize());
            configurable.setMaxBinaryMessageSize(wsProps.getMaxBinaryMessageSize());
        });

        return new DefaultHandshakeHandler(jettyReqUpgradeStrategy) {
            // If the HTTP principal is an Authentication, it is replaced by a wrapper whose
            // getName returns the account id. Any other principal, or null, is returned unchanged.
            @Override protected Principal determineUser(ServerHttpRequest req, WebSocketHandler wsHnd, Map<String, Object> attrs) {
                Principal principal = req.getPrincipal();

                if (principal instanceof Authentication)
                    return new WrappedUsernamePasswordAuthenticationToken((Authentication)principal);

                return principal;
            }
        };
    }

    /** {@inheritDoc} */
    @Override public void configureWebSocketTransport(WebSocketTransportRegistration registry) {
        // The send buffer limit is set only when the property is present; otherwise Spring's
        // default stays.
        if (wsProps.getSendBufferSizeLimit() != null)
            registry.setSendBufferSizeLimit(wsProps.getSendBufferSizeLimit());

        // The max text message size also serves as the STOMP message size limit. The decorator
        // factory ignores the handler it is given and returns the shared connection handler, which
        // received its own delegate when it was built.
        registry.setMessageSizeLimit(wsProps.getMaxTextMessageSize())
                .addDecoratorFactory((hnd) -> connHnd);
    }

    /** */
    // NB! This scheduler is used for `enableStompBrokerRelay` as well as `enableSimpleBroker`.
    @Bean
    public TaskScheduler getHeartbeatScheduler() {
        // One thread sends and checks all heartbeats. The scheduler is initialized here so that it
        // is ready when either broker registration uses it.
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(1);
        scheduler.setThreadNamePrefix("stomp-heartbeat-thread-");
        scheduler.initialize();

        return scheduler;
    }

    /** */
    @Bean(name = "webSocketAsyncExecutor")
    public ThreadPoolTaskExecutor webSocketAsyncExecutor() {
        // Core and max sizes are both asyncWorkersCount, so the pool stays at that size and extra
        // work waits in a queue of asyncQueueSize.
        ThreadPoolTaskExecutor pool = new ThreadPoolTaskExecutor();
        pool.setThreadGroupName("WS-Async-");
        pool.setCorePoolSize(wsProps.getAsyncWorkersCount());
        pool.setMaxPoolSize(wsProps.getAsyncWorkersCount());
        pool.setQueueCapacity(wsProps.getAsyncQueueSize());
        pool.initialize();
        return pool;
    }

    /** {@inheritDoc} */
    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        // The default resolvers are added first. Then a Querydsl Predicate resolver is added, and
        // it uses the MVC conversion service, which is fetched at this point through the
        // ObjectFactory.
        super.addArgumentResolvers(resolvers);
        QuerydslBindingsFactory bindFactory = new QuerydslBindingsFactory(SimpleEntityPathResolver.INSTANCE);
        resolvers.add(new PredicateArgumentResolver(bindFactory, Optional.of(conversionSrvc.getObject())));
    }

    /**
     * Authentication token whose name is the account id when the principal is an {@link Account}.
     */
    private static class WrappedUsernamePasswordAuthenticationToken extends UsernamePasswordAuthenticationToken {
        /** */
        private final String username;

        /** */
        public WrappedUsernamePasswordAuthenticationToken(Authentication token) {
            // The three-argument UsernamePasswordAuthenticationToken constructor marks the token
            // as authenticated and copies the original principal, credentials and authorities.
            super(token.getPrincipal(), token.getCredentials(), token.getAuthorities());

            // The name is computed once. For an Account principal it is the account id as a
            // string, which user destinations then key on; otherwise it is the name the superclass
            // derives from the principal.
            username = getPrincipal() instanceof Account ? ((Account)getPrincipal()).getId().toString() : super.getName();
        }

        /** {@inheritDoc} */
        @Override public String getName() {
            return username;
        }
    }
}
