package org.renvano.gmc.config;

import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * User account settings ({@code account.*}).
 */
@Data
@Accessors(chain = true)
@Configuration
@ConfigurationProperties(prefix = "account")
public class AccountConfiguration {
    /** Global team settings. */
    private GlobalTeam globalTeam = new GlobalTeam();

    /** Account activation settings. */
    private Activation activation = new Activation();

    /** Authentication settings. */
    private Authentication authentication = new Authentication();

    /** Sign up settings. */
    private SignUp signup = new SignUp();

    /** OpenID Connect settings. */
    private Oidc oidc = new Oidc();

    /** Whether users are managed outside (LDAP, OIDC): passwords cannot be changed here. */
    private boolean externalUserManagement;

    /**
     * @return Whether users can register themselves.
     */
    public boolean signUpEnabled() {
        return signup.isEnabled();
    }

    /**
     * @return Whether the role claim of the OIDC provider decides the access of its users.
     */
    public boolean isRbacEnabled() {
        return oidc.getRbac().isEnabled();
    }

    /** Global team settings. */
    @Data
    @Accessors(chain = true)
    public static class GlobalTeam {
        /** Whether all users are members of the global team. */
        private boolean enabled;

        /** Whether attached clusters are attached to the global team. */
        private boolean attachCluster;
    }

    /** Account activation settings. */
    @Data
    @Accessors(chain = true)
    public static class Activation {
        /** Whether a new account must be activated by the link sent by mail. */
        private boolean enabled;

        /** Minimal interval between activation mails, millis. */
        private long sendTimeout = TimeUnit.MINUTES.toMillis(1);
    }

    /** Authentication settings. */
    @Data
    @Accessors(chain = true)
    public static class Authentication {
        /** Failed login attempts after which the account is locked. */
        private int maxAttempts = 5;
    }

    /** Sign up settings. */
    @Data
    @Accessors(chain = true)
    public static class SignUp {
        /** Whether users can register themselves. */
        private boolean enabled = true;
    }

    /** OpenID Connect settings. */
    @Data
    @Accessors(chain = true)
    public static class Oidc {
        /** Role based access control settings. */
        private Rbac rbac = new Rbac();
    }

    /** Role based access control settings ({@code account.oidc.rbac.*}). */
    @Data
    @Accessors(chain = true)
    public static class Rbac {
        /** Whether role based access control is enabled. */
        private boolean enabled;
    }
}
