/*
 * Mutable request with chainable setters that carries a base URL and three optional monitoring
 * sections: metrics and running-query sections each hold one enabled flag, and the events section
 * holds event names.
 */
package org.renvano.gmc.api.client.connector.ignite3.message;

import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

import org.jetbrains.annotations.Nullable;

@Data
@Accessors(chain = true)
public class UpdateMonitoringConfigurationRequest {

    private String baseUrl;

    @Nullable
    private BaseMonitoringSettings metricsMonitoring;

    @Nullable
    private BaseMonitoringSettings runningQueriesMonitoring;

    @Nullable
    private EventMonitoringSettings eventsMonitoring;


    @Data
    @Accessors(chain = true)
    public static class EventMonitoringSettings {
        /**
         * Because this is a Set, a repeated event name is kept only once.
         */
        private Set<String> enabledEvents;
    }

    @Data
    @Accessors(chain = true)
    public static class BaseMonitoringSettings {
        private boolean enabled;
    }
}
