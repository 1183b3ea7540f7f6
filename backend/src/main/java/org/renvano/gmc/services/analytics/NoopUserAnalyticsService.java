/*
 * Stands in for user analytics by returning no UTM tags, whatever cookies are passed.
 */
package org.renvano.gmc.services.analytics;

import jakarta.servlet.http.Cookie;

import java.util.Collections;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class NoopUserAnalyticsService {
    public Map<String, String> getUtmTags(Cookie[] cookies) {
        return Collections.emptyMap();
    }
}
