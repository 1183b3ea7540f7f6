package org.renvano.gmc.connector.client.ws;

/**
 * Status of the connector's WebSocket connection with Control Center.
 */
public enum WebSocketConnectionStatus {
    /** Connection attempt is in progress. */
    CONNECTING,

    /** Connection is established. */
    CONNECTED,

    /** Connection is lost or closed. */
    DISCONNECTED
}
