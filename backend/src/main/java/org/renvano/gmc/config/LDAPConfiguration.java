/*
 * Builds Spring Security LDAP beans, and only when spring.ldap.urls is set. A login goes through
 * authenticationProvider, which checks credentials with the one LdapAuthenticator bean and loads
 * roles with the authorities populator. That authenticator binds as the user if
 * spring.ldap.bind-authenticator.enabled is true; otherwise it compares passwords using the
 * delegating encoder. All beans that need a directory connection share the injected
 * LdapContextSource, and the people and group subtrees are relative to its base. The adminRole
 * property is read when the account details service and the provider are built, so it must be set
 * before bean creation.
 */
package org.renvano.gmc.config;

import java.util.Map;

import org.renvano.gmc.services.account.LdapAccountDetailsService;
import org.renvano.gmc.web.security.ldap.CustomLdapAuthenticationProvider;
import org.renvano.gmc.web.security.ldap.LdapCryptPasswordEncoder;
import org.renvano.gmc.web.security.ldap.LdapPbkdfPasswordEncoder;
import org.renvano.gmc.web.security.ldap.LdapStandardPasswordEncoder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.crypto.password.DelegatingPasswordEncoder;
import org.springframework.security.crypto.password.NoOpPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.ldap.DefaultLdapUsernameToDnMapper;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.authentication.LdapAuthenticator;
import org.springframework.security.ldap.authentication.PasswordComparisonAuthenticator;
import org.springframework.security.ldap.userdetails.DefaultLdapAuthoritiesPopulator;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;

import static org.renvano.gmc.common.Utils.entry;
import static org.renvano.gmc.common.Utils.mapOf;

/**
 * LDAP configuration.
 */
@Configuration
@ConfigurationProperties(prefix = "spring.ldap")
@ConditionalOnProperty(prefix = "spring.ldap", name = "urls")
public class LDAPConfiguration {

    /** Admin role name which need to be provided by LDAP. */
    private String adminRole = "admin";

    /**
     * @return Admin role name.
     */
    public String getAdminRole() {
        return adminRole;
    }

    /**
     * @param adminRole Admin role name.
     */
    public void setAdminRole(String adminRole) {
        this.adminRole = adminRole;
    }

    /** Password encoder for passwords comparison. */
    @Bean
    @Primary
    public PasswordEncoder ldapEncoder() {
        // The password prefix used for the default encoding.
        String idForEncode = "CRYPT";

        // MD5 and SMD5 share one instance, as do SHA and SSHA; the SHA-2 prefixes each get their
        // own instance. Each second argument equals the named algorithm's digest length in bytes:
        // MD5 16, SHA-1 20, SHA-256 32, SHA-384 48, SHA-512 64.
        LdapStandardPasswordEncoder md5Encoder = new LdapStandardPasswordEncoder("md5", 16);
        LdapStandardPasswordEncoder shaEncoder = new LdapStandardPasswordEncoder("sha", 20);
        Map<String, PasswordEncoder> encoders = mapOf(
            entry("SHA",      shaEncoder),
            entry("SHA256",   new LdapStandardPasswordEncoder("sha-256", 32)),
            entry("SHA384",   new LdapStandardPasswordEncoder("sha-384", 48)),
            entry("SHA512",   new LdapStandardPasswordEncoder("sha-512", 64)),
            entry("SSHA",     shaEncoder),
            entry("SSHA256",  new LdapStandardPasswordEncoder("sha-256", 32)),
            entry("SSHA384",  new LdapStandardPasswordEncoder("sha-384", 48)),
            entry("SSHA512",  new LdapStandardPasswordEncoder("sha-512", 64)),
            entry("MD5",      md5Encoder),
            entry("SMD5",     md5Encoder),
            entry("PKCS5S2",  new LdapPbkdfPasswordEncoder()),
            entry(idForEncode, new LdapCryptPasswordEncoder()));

        // Stored passwords are matched by their "{ID}" prefix, so "{SSHA}..." goes to shaEncoder.
        // Newly encoded passwords always get the "{CRYPT}" prefix.
        DelegatingPasswordEncoder encoder = new DelegatingPasswordEncoder(idForEncode, encoders);

        // Stored values with no "{ID}" prefix go to the no-op encoder and are compared as plain
        // text. Without this, the delegating encoder would throw IllegalArgumentException for
        // them.
        encoder.setDefaultPasswordEncoderForMatches(NoOpPasswordEncoder.getInstance());

        return encoder;
    }

    /** LDAP authenticator that binds as the user. */
    @Bean
    @ConfigurationProperties(prefix = "spring.ldap.bind-authenticator")
    @ConditionalOnProperty(name = "spring.ldap.bind-authenticator.enabled", havingValue = "true")
    public LdapAuthenticator bindAuthenticator(LdapContextSource ctxSrc) {
        // Created only when spring.ldap.bind-authenticator.enabled is "true". Properties under
        // spring.ldap.bind-authenticator are applied to the returned authenticator.
        BindAuthenticator authenticator = new BindAuthenticator(ctxSrc);

        // The username replaces {0}, so "jdoe" binds as "uid=jdoe,ou=people" under the context
        // source base.
        authenticator.setUserDnPatterns(new String[] { "uid={0},ou=people" });

        return authenticator;
    }

    /** LDAP authenticator to authenticate the users. */
    @Bean
    @ConfigurationProperties(prefix = "spring.ldap.password-comparison-authenticator")
    @ConditionalOnMissingBean
    public LdapAuthenticator passwordComparisonAuthenticator(PasswordEncoder pwdEncoder, LdapContextSource ctxSrc) {
        // Built only if no other LdapAuthenticator bean exists, so turning on the bind
        // authenticator leaves this one out.
        PasswordComparisonAuthenticator authenticator = new PasswordComparisonAuthenticator(ctxSrc);

        // The primary delegating encoder above decides how the submitted password is compared with
        // the stored one.
        authenticator.setPasswordEncoder(pwdEncoder);
        authenticator.setUserDnPatterns(new String[] { "uid={0},ou=people" });

        return authenticator;
    }

    /** LDAP authorities populator to retrieve the user roles. */
    @Bean
    @ConfigurationProperties(prefix = "spring.ldap.authorities")
    public DefaultLdapAuthoritiesPopulator authoritiesPopulator(LdapContextSource ctxSrc,
        @Value("${spring.ldap.user-details.groupMemberAttributeName:uniquemember}") String grpMemberAttrName) {
        // Group search starts at "ou=groups" under the context source base.
        DefaultLdapAuthoritiesPopulator populator = new DefaultLdapAuthoritiesPopulator(ctxSrc, "ou=groups");

        // With the default attribute name, the filter is "(uniquemember={0})", where {0} is the
        // user's full DN.
        populator.setGroupSearchFilter("(" + grpMemberAttrName + "={0})");
        // The populator's default "ROLE_" prefix is removed, so authorities carry group role names
        // without it.
        populator.setRolePrefix("");

        return populator;
    }

    /** LDAP account details service. */
    @Bean
    @Primary
    @ConfigurationProperties(prefix = "spring.ldap.user-details")
    public LdapAccountDetailsService userDetailsManager(LdapContextSource ctxSrc) {
        LdapAccountDetailsService detailsMgr = new LdapAccountDetailsService(ctxSrc);

        detailsMgr.setGroupSearchBase("ou=groups");
        // The username "jdoe" maps to the DN "uid=jdoe,ou=people".
        detailsMgr.setUsernameMapper(new DefaultLdapUsernameToDnMapper("ou=people", "uid"));
        // This mapper gets the role with "ROLE_" in front, for example "ROLE_admin", while the
        // provider's mapper below gets the bare adminRole.
        detailsMgr.setUserDetailsMapper(new AccountLDAPContextMapper("ROLE_" + adminRole));

        return detailsMgr;
    }

    /** LDAP authentication provider. */
    @Bean
    @ConfigurationProperties(prefix = "spring.ldap.authentication-provider")
    public AuthenticationProvider authenticationProvider(LdapAuthenticator authenticator,
        LdapAuthoritiesPopulator authoritiesPopulator) {
        // The authenticator checks the credentials, and the populator then supplies the roles of
        // the authenticated user.
        LdapAuthenticationProvider provider = new CustomLdapAuthenticationProvider(authenticator, authoritiesPopulator);

        // Maps the LDAP context of the authenticated user to an Account.
        provider.setUserDetailsContextMapper(new AccountLDAPContextMapper(adminRole));

        return provider;
    }
}
