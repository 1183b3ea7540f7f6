/*
 * Builds a GG9 token request as chainable nested data objects. It holds REST settings with a URL,
 * client settings with addresses and a TLS flag, and a connector id. Lombok supplies the getters
 * and setters, and the chained setters return the object they change.
 */
package org.renvano.gmc.cluster.dto.gg9;

import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * GG9 token request.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TokenRequest {
    private RestConfiguration rest;

    private ClientConfiguration client;

    private UUID connectorId;

    /**
     * @param url Url.
     */
    public TokenRequest(String url) {
        // This constructor fills only the REST part, so client and connectorId stay null until
        // set.
        rest = new RestConfiguration();
        rest.setUrl(url);
    }

    /** Rest configuration descriptor */
    @Data
    @NoArgsConstructor
    @Accessors(chain = true)
    public static class RestConfiguration {
        private String url;
    }

    /** Client configuration descriptor. */
    @Data
    @NoArgsConstructor
    @Accessors(chain = true)
    public static class ClientConfiguration {
        private List<String> addresses;

        private TlsConfiguration tls;
    }

    /** TLS configuration descriptor. */
    @Data
    @NoArgsConstructor
    @Accessors(chain = true)
    public static class TlsConfiguration {
        /**
         * A primitive boolean, so it is false unless set.
         */
        private boolean enabled;
    }
}
