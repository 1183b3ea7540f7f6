package org.renvano.gmc.config;

import java.net.URL;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.renvano.gmc.dto.IgniteAgentVersionResponse;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Download links of the Control Center agent releases ({@code control.agent.*}).
 */
@Data
@Accessors(chain = true)
@Configuration
@ConfigurationProperties(prefix = "control.agent")
public class IgniteAgentVersionsProperties {
    /** Address of the release list on the website. */
    private URL updatesUrl;

    /** Releases used when the website is not reachable. */
    private List<IgniteAgentVersionResponse> versions = Collections.emptyList();
}
