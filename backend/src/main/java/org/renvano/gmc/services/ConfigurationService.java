/*
 * Agent download links are read from a remote updates URL through the RestTemplate, falling back
 * to the versions configured in the properties when the remote call throws or yields no body.
 */
package org.renvano.gmc.services;

import java.net.URL;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.config.IgniteAgentVersionsProperties;
import org.renvano.gmc.dto.IgniteAgentVersionResponse;
import org.renvano.gmc.dto.IgniteAgentVersionsResponse;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Service class for accessing agent download links.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class ConfigurationService {

    /** Rest template. */
    private final RestTemplate restTemplate;

    /** Ignite agent versions properties. */
    private final IgniteAgentVersionsProperties agentVersionsProps;

    /**
     * @return Agent update info.
     */
    public List<IgniteAgentVersionResponse> agentDownloadLinks() {
        try {
            // A null URL makes the toURI call below throw, which the catch turns into the
            // properties fallback.
            URL updatesUrl = agentVersionsProps.getUpdatesUrl();
            IgniteAgentVersionsResponse data = restTemplate.getForObject(
                    updatesUrl.toURI(),
                    IgniteAgentVersionsResponse.class);

            // Only a null body falls through; a non-null body is returned even if its data list is
            // null.
            if (data != null)
                return data.getData();
        }
        catch (Exception e) {
            // Logged at trace level, so the fallback is usually silent.
            log.trace("Failed to get download links of Control Center Agent releases from the website. " +
                    "Will get download links from the properties", e);
        }
        // Reached after any exception or a null response.
        return agentVersionsProps.getVersions();
    }
}
