/*
 * Unchecked connector failure carrying a caller-supplied message; Spring answers one that escapes
 * a handler with HTTP 500.
 */
package org.renvano.gmc.api.client.connector.ignite3.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Connector exception.
 */
@ResponseStatus(code = HttpStatus.INTERNAL_SERVER_ERROR)
public class ConnectorException extends RuntimeException {
  /**
   * @param message Message.
   */
  public ConnectorException(String message) {
    super(message);
  }
}
