/*
 * Wraps Jetty's current root handler in a GzipHandler so that compression applies in front of it.
 */
package org.renvano.gmc.web;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.springframework.boot.web.embedded.jetty.JettyServerCustomizer;

/** Change server handler to gzip handler. */
public class GzipServerCustomizer implements JettyServerCustomizer {
    @Override public void customize(Server server) {
        GzipHandler gzipHnd = new GzipHandler();
        gzipHnd.setIncludedMethods("PUT", "POST");
        // A positive size enables inflating gzip-encoded request bodies.
        gzipHnd.setInflateBufferSize(2048);
        // This must read the old handler before it is replaced below.
        gzipHnd.setHandler(server.getHandler());

        server.setHandler(gzipHnd);
    }
}
