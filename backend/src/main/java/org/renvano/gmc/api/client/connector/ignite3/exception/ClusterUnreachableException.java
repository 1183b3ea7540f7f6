/*
 * Unchecked error for a cluster URL that cannot be reached; Spring answers it with HTTP 404 via
 * its ResponseStatus annotation.
 */
package org.renvano.gmc.api.client.connector.ignite3.exception;

import java.net.URL;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Unreachable exception.
 */
@ResponseStatus(code = HttpStatus.NOT_FOUND)
public class ClusterUnreachableException extends RuntimeException {
  /**
   * @param url URL.
   */
  public ClusterUnreachableException(URL url) {
    // Delegates so both constructors build the same bracketed message text.
    this(url.toString());
  }

  /**
   * @param url URL.
   */
  public ClusterUnreachableException(String url) {
    super("Cluster is unreachable [url=" + url + "].");
  }
}
