package org.renvano.gmc.services.ratelimiter;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;

/**
 * Represents socket session for rate control mechanism.
 */
public class RateAwareSession {
    /** Cluster id. */
    private final UUID clusterId;

    /** Current socket session. */
    private volatile WebSocketSession sockSes;

    /** Incoming messages counter. */
    private final AtomicLong incomingMsg = new AtomicLong();

    /** Ban time. */
    private volatile long expireBanTime;

    /** Last connection time. */
    private volatile long lastConnTime;

    /**
     * Constructor.
     *
     * @param clusterId Cluster id.
     */
    public RateAwareSession(UUID clusterId) {
        this.clusterId = clusterId;
    }

    /**
     * Get ban status.
     *
     * @param atTime Time to check.
     * @return {@code true} if banned.
     */
    public boolean isBannedAtTime(long atTime) {
        return atTime <= expireBanTime;
    }

    /**
     * Register a websocket session.
     *
     * @param newSes Session.
     * @param lastConnTime Last connection time.
     * @return Current session.
     * @throws IOException if an I/O error occurs.
     */
    public RateAwareSession registerSession(WebSocketSession newSes, long lastConnTime) throws IOException {
        WebSocketSession oldSes = sockSes;

        sockSes = newSes;

        this.lastConnTime = lastConnTime;

        if (oldSes != null && oldSes.isOpen())
            oldSes.close(CloseStatus.SESSION_NOT_RELIABLE);

        return this;
    }

    /**
     * Unregister a websocket session.
     *
     * @param lastConnTime Last connection time.
     */
    public void unregister(long lastConnTime) {
        this.lastConnTime = lastConnTime;
        sockSes = null;
    }

    /**
     * Closes a session.
     *
     * @return {@code true} if a session was present and has been closed.
     */
    public boolean disconnect() {
        WebSocketSession ses = sockSes;

        if (ses != null) {
            try {
                ses.close(CloseStatus.SERVICE_OVERLOAD);
            }
            catch (IOException e) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Increments messages counter.
     */
    public void incrementIncomingMessageCount() {
        incomingMsg.incrementAndGet();
    }

    /**
     * Reset message counter.
     */
    public void clearCounter() {
        incomingMsg.set(0L);
    }

    public long incomingMessageCount(){
        return incomingMsg.get();
    }

    /**
     * Checks a connection status.
     *
     * @return {@code true} if session is established.
     */
    public boolean isConnected() {
        WebSocketSession ses = sockSes;

        if (ses == null)
            return false;

        return ses.isOpen();
    }

    /**
     * Getter for {@link RateAwareSession#expireBanTime}.
     *
     * @return Expire ban time.
     */
    public long expireBanTime() {
        return expireBanTime;
    }

    /**
     * Setter for {@link RateAwareSession#expireBanTime}.
     *
     * @param expireBanTime New expire ban time.
     */
    public void expireBanTime(long expireBanTime) {
        this.expireBanTime = expireBanTime;
    }

    /**
     * Getter for {@link RateAwareSession#lastConnTime}.
     *
     * @return Last connection time.
     */
    public long lastConnectionTime() {
        return lastConnTime;
    }

    /**
     * Setter for {@link RateAwareSession#lastConnTime}.
     *
     * @param lastConnTime New last connection time.
     */
    public void lastConnectionTime(long lastConnTime) {
        this.lastConnTime = lastConnTime;
    }

    /**
     * Getter for {@link RateAwareSession#clusterId}.
     *
     * @return ClusterId.
     */
    public UUID clusterId() {
        return clusterId;
    }

    /**
     * Getter for {@link RateAwareSession#sockSes}.
     *
     * @return Socket session.
     */
    public WebSocketSession socketSession() {
        return sockSes;
    }
}
