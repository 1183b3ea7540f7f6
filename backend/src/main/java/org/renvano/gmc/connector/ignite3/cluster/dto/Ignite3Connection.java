/*
 * Holds one cluster connection's address, credentials and state as a Lombok data object with
 * chained setters and a copying builder, and turns protocol, host and port into a URL on demand.
 */
package org.renvano.gmc.connector.ignite3.cluster.dto;

import jakarta.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;
import lombok.experimental.Accessors;

import org.renvano.gmc.ignite3.eventlog.dto.EventlogConfiguration;
import org.springframework.web.util.UriComponentsBuilder;

@Data
@Builder(toBuilder = true)
@Accessors(chain = true)
public class Ignite3Connection {
    private UUID id;
    private String host;
    private int port;
    private String protocol;
    private List<String> clientAddresses;
    private Boolean clientTlsEnabled;
    @Nullable private String username;
    @Nullable private String basicAuthenticationToken;
    @Nullable private UUID clusterId;
    @Nullable private String clusterName;
    private boolean initialized;
    private long lastConnectionUpdate;
    private long attempts;
    private long runningQueriesDuration;

    /** Event log settings of the cluster, received from Control Center. */
    @Builder.Default
    private EventlogConfiguration eventConfiguration = EventlogConfiguration.builder().build();

    public URL getUrl() {
        UriComponentsBuilder builder = UriComponentsBuilder.newInstance()
                .scheme(protocol)
                .host(host);

        // A negative port leaves the scheme's default port.
        if (port >= 0) {
            builder.port(port);
        }

        try {
            return builder.build().toUri().toURL();

        }
        catch (MalformedURLException e) {
            // Wraps the checked MalformedURLException as unchecked so callers need no try block,
            // and puts the assembled string in the message.
            throw new RuntimeException("Failed to create URL: " + builder.toUriString(), e);
        }
    }
}
