/*
 * Builds the STOMP/WebSocket messaging setup on top of Spring's delegating configuration and
 * adjusts several of its beans. The user registry is replaced with ExtendedSimpUserRegistry,
 * annotated controller methods get the MVC conversion service, and each WebSocket session is
 * wrapped so sends are bounded by the configured overflow strategy. When the broker is a STOMP
 * relay, beans marked SystemMessageHandler are scanned at startup. Their SystemMessageMapping
 * methods become handlers for the relay's system subscriptions, added to any the superclass
 * already set.
 */
package org.renvano.gmc.web.socket;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.utils.StompUtils;
import org.renvano.gmc.utils.messaging.SystemMessageHandler;
import org.renvano.gmc.utils.messaging.SystemMessageMapping;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.convert.ConversionService;
import org.springframework.lang.Nullable;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.converter.CompositeMessageConverter;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.annotation.support.SimpAnnotationMethodMessageHandler;
import org.springframework.messaging.simp.broker.AbstractBrokerMessageHandler;
import org.springframework.messaging.simp.stomp.StompBrokerRelayMessageHandler;
import org.springframework.messaging.simp.user.UserDestinationMessageHandler;
import org.springframework.messaging.simp.user.UserDestinationResolver;
import org.springframework.messaging.support.AbstractSubscribableChannel;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.config.annotation.DelegatingWebSocketMessageBrokerConfiguration;
import org.springframework.web.socket.handler.ConcurrentWebSocketSessionDecorator;
import org.springframework.web.socket.messaging.SubProtocolWebSocketHandler;

/**
 * WebSocket messaging configuration.
 */
@Slf4j
@Configuration
@RequiredArgsConstructor
public class WebSocketMessageBrokerConfiguration extends DelegatingWebSocketMessageBrokerConfiguration {
    /**
     * Only overflowStrategy is read here, once for each session being decorated.
     */
    private final WebSocketProperties wsProps;

    /**
     * Resolved through the factory only when the annotation handler bean is built, not when this
     * configuration is created.
     */
    @Qualifier("mvcConversionService")
    private final ObjectFactory<ConversionService> conversionSrvc;

    /** {@inheritDoc} */
    @Override protected ExtendedSimpUserRegistry createLocalUserRegistry(@Nullable Integer order) {
        ExtendedSimpUserRegistry registry = new ExtendedSimpUserRegistry(getApplicationContext());

        // Without an explicit order the registry keeps its own default.
        if (order != null)
            registry.setOrder(order);

        return registry;
    }

    /** {@inheritDoc} */
    @Override public SimpAnnotationMethodMessageHandler simpAnnotationMethodMessageHandler(
        AbstractSubscribableChannel clientInboundChannel, AbstractSubscribableChannel clientOutboundChannel,
        SimpMessagingTemplate brokerMessagingTemplate, CompositeMessageConverter brokerMsgConverter
    ) {
        SimpAnnotationMethodMessageHandler hnd = super.simpAnnotationMethodMessageHandler(clientInboundChannel,
            clientOutboundChannel, brokerMessagingTemplate, brokerMsgConverter);

        // Controller argument conversion uses the same conversion service as the MVC layer.
        hnd.setConversionService(conversionSrvc.getObject());

        return hnd;
    }

    /** {@inheritDoc} */
    @Bean
    @Override public AbstractBrokerMessageHandler stompBrokerRelayMessageHandler(
        @Qualifier("clientInboundChannel") AbstractSubscribableChannel clientInboundChannel,
        @Qualifier("clientOutboundChannel") AbstractSubscribableChannel clientOutboundChannel,
        @Qualifier("brokerChannel") AbstractSubscribableChannel brokerChannel,
        UserDestinationMessageHandler userDestMsgHnd,
        @Nullable MessageHandler userRegistryMessageHandler,
        UserDestinationResolver userDestResolver
    ) {
        AbstractBrokerMessageHandler hnd = super.stompBrokerRelayMessageHandler(clientInboundChannel,
            clientOutboundChannel, brokerChannel, userDestMsgHnd, userRegistryMessageHandler, userDestResolver);

        // Only the relay handler has system subscriptions, so a simple broker is returned
        // untouched.
        if (hnd instanceof StompBrokerRelayMessageHandler) {
            ApplicationContext ctx = getApplicationContext();

            // Without a context no beans can be scanned, and the relay keeps only its existing
            // subscriptions.
            if (ctx == null) {
                log.warn("Application context is null. Selected default broker.");

                return hnd;
            }

            // The existing subscriptions are copied first so they survive, and a detected handler
            // with the same destination key replaces the earlier one.
            Map<String, MessageHandler> subscriptions =
                new HashMap<>(((StompBrokerRelayMessageHandler)hnd).getSystemSubscriptions());

            subscriptions.putAll(detectSystemMessageHandlers(ctx));

            ((StompBrokerRelayMessageHandler)hnd).setSystemSubscriptions(subscriptions);

            // Keys are logged only after the merge, so they include both the inherited and the
            // detected destinations.
            if (log.isDebugEnabled())
                log.debug("System mappings was registered [mappings={}].", subscriptions.keySet());
        }

        return hnd;
    }

    /** {@inheritDoc} */
    @Override public WebSocketHandler subProtocolWebSocketHandler(
        AbstractSubscribableChannel clientInboundChannel, AbstractSubscribableChannel clientOutboundChannel
    ) {
        SubProtocolWebSocketHandler hnd = new SubProtocolWebSocketHandler(clientInboundChannel, clientOutboundChannel) {
            @Override protected WebSocketSession decorateSession(WebSocketSession ses) {
                // Time and buffer limits come from the transport registration and the overflow
                // strategy from properties; with the default DROP, a session over its buffer limit
                // drops the oldest queued messages instead of being closed.
                return new ConcurrentWebSocketSessionDecorator(ses, getSendTimeLimit(), getSendBufferSizeLimit(),
                        wsProps.getOverflowStrategy());
            }
        };

        return hnd;
    }

    /**
     * Collects handlers for system subscriptions from methods annotated with {@link SystemMessageMapping}
     * in beans annotated with {@link SystemMessageHandler}.
     */
    private Map<String, MessageHandler> detectSystemMessageHandlers(ApplicationContext ctx) {
        // The same converter that serves the broker turns raw system messages into method
        // arguments.
        CompositeMessageConverter converter = brokerMessageConverter();
        Map<String, MessageHandler> mappings = new HashMap<>();

        // Every bean name is checked, so the cost grows with the size of the context.
        for (String beanName : ctx.getBeanNamesForType(Object.class)) {
            Class<?> beanType = null;

            try {
                beanType = ctx.getType(beanName);
            }
            catch (Throwable ex) {
                // Beans whose type can't be resolved are skipped.
                if (log.isDebugEnabled())
                    log.debug("Could not resolve target class for bean with name '" + beanName + "'", ex);
            }

            // Beans with an unknown type or without the class-level annotation are skipped.
            if (beanType == null || !AnnotatedElementUtils.hasAnnotation(beanType, SystemMessageHandler.class))
                continue;

            // getUserClass looks past a generated proxy subclass to the user class, so the scan
            // sees that class's own declared methods and their annotations.
            Method[] methods = ReflectionUtils.getDeclaredMethods(ClassUtils.getUserClass(beanType));
            // Fetching the bean here creates it during configuration if it is not yet created.
            Object bean = ctx.getBean(beanName);

            for (Method method: methods) {
                SystemMessageMapping annotation = AnnotatedElementUtils.findMergedAnnotation(method,
                    SystemMessageMapping.class);

                if (annotation != null) {
                    // Each value becomes its own key, so one method can serve several
                    // destinations. If two methods map the same destination, the one scanned later
                    // wins.
                    for (String mapping: annotation.value()) {
                        mappings.put(StompUtils.escapeDestination(mapping), message -> {
                            try {
                                Class<?>[] types = method.getParameterTypes();

                                // Arity is checked per message, not at registration, so a method
                                // with the wrong signature fails only when a message arrives, and
                                // that failure is logged.
                                if (types.length != 1)
                                    throw new IllegalArgumentException("Method " + method.toGenericString() +
                                        " with SystemMessageMapping must have single argument.");

                                method.invoke(bean, converter.fromMessage(message, types[0]));
                            }
                            catch (Throwable e) {
                                // Failures in arity, conversion or invocation are logged and not
                                // rethrown, so one bad message does not disturb the relay's
                                // handling of later ones.
                                log.error(String.format("Can't process message. [msg=%s, mapping=%s, hnd=%s]",
                                    message, mapping, method.toGenericString()), e);
                            }
                        });
                    }
                }
            }
        }

        return mappings;
    }
}
