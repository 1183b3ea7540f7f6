package org.renvano.gmc.connector.client.ws;

import static org.apache.ignite3.internal.util.ExceptionUtils.getFullStackTrace;

import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;

/**
 * Session handler waiting for connection to be established and registering all route handlers after connection.
 */
@Slf4j
public class AfterConnectedSessionHandler extends StompSessionHandlerAdapter {
    /** On disconnect listener. */
    private final Consumer<Throwable> onDisconnectLsnr;

    /** Routes registered after connection. */
    private final StompRouter stompRouter;

    /** Connection URI. */
    private final URI curUri;

    /** Connection latch to await until connection established. */
    private final CountDownLatch connLatch = new CountDownLatch(1);

    /**
     * @param onDisconnectLsnr On disconnect listener.
     * @param stompRouter Stomp router.
     * @param curUri Connection URI.
     */
    public AfterConnectedSessionHandler(
        Consumer<Throwable> onDisconnectLsnr,
        StompRouter stompRouter,
        URI curUri
    ) {
        this.onDisconnectLsnr = onDisconnectLsnr;
        this.stompRouter = stompRouter;
        this.curUri = curUri;
    }

    /** {@inheritDoc} */
    @Override public void afterConnected(StompSession ses, StompHeaders stompHeaders) {
        log.info("Connector established websocket connection with Control Center: " + curUri);
        stompRouter.routes().forEach(
            e -> {
                log.trace("The STOMP route was registered [route=" + e.getKey() + "]");

                ses.subscribe(e.getKey(), e.getValue());
            }
        );

        connLatch.countDown();
    }

    /** {@inheritDoc} */
    @Override public void handleException(
        StompSession ses,
        StompCommand cmd,
        StompHeaders headers,
        byte[] payload,
        Throwable e
    ) {
        if (log.isDebugEnabled())
            log.debug("Failed to process a STOMP frame. " + getFullStackTrace(e));
    }

    /** {@inheritDoc} */
    @Override public void handleTransportError(StompSession stompSes, Throwable e) {
        onDisconnectLsnr.accept(e);

        connLatch.countDown();
    }

    /**
     * Waits up to 10 seconds until the connection is established or a transport error occurs.
     */
    public void waitOnConnection() throws InterruptedException {
        connLatch.await(10, TimeUnit.SECONDS);
    }
}
