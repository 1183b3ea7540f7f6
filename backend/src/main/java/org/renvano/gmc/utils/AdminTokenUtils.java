package org.renvano.gmc.utils;

import org.slf4j.Logger;
import org.springframework.util.Assert;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The set of utilities for admin users management.
 */
public final class AdminTokenUtils {
    private AdminTokenUtils() {
        // No-op.
    }

    /**
     * @param controlCenterUrl URL of the Control Center.
     * @param token Generated admin token.
     * @param signUpEnabled User registration enabled.
     * @param log Log object.
     */
	public static void printAdminAccountBanner(String controlCenterUrl, String token, boolean signUpEnabled, Logger log) {
		new Banner()
			.add("No admin accounts found in Control Center.")
			.add(signUpEnabled
				? "Use the following link to register the first administrator or grant admin permissions " +
                "to the current account:"
				: "Use the following link to grant admin permissions to the current account:")
			.add(AdminTokenUtils.buildAdminCreationUri(controlCenterUrl, token))
			.info(log);
	}

    /**
     *
     * @param url Configured GMC endpoint URL.
     * @param token Admin token.
     * @return URL-encoded string with url and token.
     */
    public static String buildAdminCreationUri(String url, String token) {
        Assert.notNull(url, "URL must not be null");

        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;

        return UriComponentsBuilder
            .fromUriString(url)
            .path("/auth/signup")
            .queryParam("adminToken", token)
            .build()
            .toUriString();
    }

}
