/*
 * Sets the embedded web server port to 3000; with the lowest order value this customizer runs
 * before the others, which can still set a different port afterwards.
 */
package org.renvano.gmc.config;

import org.springframework.boot.web.server.ConfigurableWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;

@Component
public class ServerPortCustomizer implements WebServerFactoryCustomizer<ConfigurableWebServerFactory>, Ordered {

    private static final int DFLT_PORT = 3000;

    @Override public void customize(ConfigurableWebServerFactory factory) {
        factory.setPort(DFLT_PORT);
    }

    @Override public int getOrder() {
        return Integer.MIN_VALUE;
    }
}
