package org.renvano.gmc.connector.client.ws;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;

/**
 * STOMP router.
 */
public class StompRouter {
    /** Routes. */
    Map<String, StompFrameHandler> routes = new ConcurrentHashMap<>();

    /**
     * Adds a STOMP path handler to the router.
     *
     * @param path Path.
     * @param payloadType Payload type.
     * @param hnd Handler.
     * @return This router instance.
     */
    public StompRouter route(String path, BiConsumer<StompHeaders, Object> hnd, Type payloadType) {
        routes.put(
            path,
            new StompFrameHandler() {
                @Override
                public Type getPayloadType(StompHeaders headers) {
                    return payloadType;
                }

                @Override
                public void handleFrame(StompHeaders headers, Object payload) {
                    hnd.accept(headers, payload);
                }
            }
        );

        return this;
    }

    /**
     * @return Routes with handlers.
     */
    public Set<Map.Entry<String, StompFrameHandler>> routes() {
        return routes.entrySet();
    }

    /**
     * Clears all routes.
     */
    public void clearAllRouts() {
        routes.clear();
    }
}
