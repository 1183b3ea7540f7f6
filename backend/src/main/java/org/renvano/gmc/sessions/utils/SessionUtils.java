package org.renvano.gmc.sessions.utils;

/**
 * Class with common things used across session management.
 */
public class SessionUtils {
    /** Saved spring security context. */
    public static final String SPRING_SECURITY_CONTEXT = "SPRING_SECURITY_CONTEXT";

    /** Session attribute for cluster security sessions. */
    public static final String CLUSTER_SECURITY_SESSIONS_ATTRIBUTE = "scopedTarget.clusterSecuritySessions";

    /** Session attribute for OIDC session. */
    public static final String OIDC_SESSION_ATTRIBUTE = "scopedTarget.oidcSession";
}
