/*
 * Sets up LDAP login when spring.ldap.urls is present. It builds a password encoder that picks a
 * hash scheme from the stored value's prefix, and one authenticator: the bind authenticator when
 * enabled by property, otherwise password comparison. It also builds a group-based authorities
 * populator, then wires these into an account details service and an authentication provider. Both
 * map LDAP entries to accounts through AccountLDAPContextMapper, using adminRole and the account
 * details service. Properties under each bean's prefix are bound onto the returned object after
 * the method runs, so they can override settings made here.
 */
package org.renvano.gmc.config.ldap;

import java.util.Map;

import org.renvano.gmc.common.Utils;
import org.renvano.gmc.config.AccountLDAPContextMapper;
import org.renvano.gmc.service.IgniteAccountDetailsService;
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
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.crypto.password.DelegatingPasswordEncoder;
import org.springframework.security.crypto.password.NoOpPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.authentication.LdapAuthenticator;
import org.springframework.security.ldap.authentication.PasswordComparisonAuthenticator;
import org.springframework.security.ldap.search.FilterBasedLdapUserSearch;
import org.springframework.security.ldap.userdetails.DefaultLdapAuthoritiesPopulator;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;

import static org.renvano.gmc.common.Utils.entry;

/** LDAP authentication configuration. */
@Configuration
@ConfigurationProperties(prefix = "spring.ldap")
@ConditionalOnProperty(prefix = "spring.ldap", name = "urls")
public class LDAPConfiguration {
    /** Admin role name */
    private String adminRole = "admin";

    /** Accounts manager */
    private final IgniteAccountDetailsService detailsMgr;

    /**
     * @param detailsMgr Details manager.
     */
    public LDAPConfiguration(@Lazy IgniteAccountDetailsService detailsMgr) {
        // The lazy proxy defers resolving the account service until a method is first called on
        // it, so building this configuration does not require that bean to exist yet.
        this.detailsMgr = detailsMgr;
    }

    /**
     * Admin role name.
     */
    public String getAdminRole() {
        return adminRole;
    }

    /**
     * Admin role name.
     *
     * @param adminRole Admin role name.
     */
    public void setAdminRole(String adminRole) {
        // Bound from spring.ldap.admin-role, so it is set before the bean methods below pass it to
        // the context mappers.
        this.adminRole = adminRole;
    }

    /** Password encoder delegating by the LDAP hash scheme id. */
    @Bean
    @Primary
    public PasswordEncoder ldapEncoder() {
        // New passwords are encoded with the CRYPT scheme and prefixed "{CRYPT}". Stored values
        // are routed by their brace prefix, so "{SSHA256}..." goes to the sha-256 encoder.
        String idForEncode = "CRYPT";

        // The second argument equals the algorithm's digest length in bytes: MD5 16, SHA-1 20, and
        // below SHA-256 32, SHA-384 48, SHA-512 64.
        LdapStandardPasswordEncoder md5Encoder = new LdapStandardPasswordEncoder("md5", 16);
        LdapStandardPasswordEncoder shaEncoder = new LdapStandardPasswordEncoder("sha", 20);

        // Each salted id (SSHA, SMD5, ...) maps to the same algorithm as its unsalted id. For MD5
        // and SHA-1 the same encoder instance is shared by both ids.
        Map<String, PasswordEncoder> encoders = Utils.mapOf(
            entry("SHA", shaEncoder),
            entry("SHA256", new LdapStandardPasswordEncoder("sha-256", 32)),
            entry("SHA384", new LdapStandardPasswordEncoder("sha-384", 48)),
            entry("SHA512", new LdapStandardPasswordEncoder("sha-512", 64)),
            entry("SSHA", shaEncoder),
            entry("SSHA256", new LdapStandardPasswordEncoder("sha-256", 32)),
            entry("SSHA384", new LdapStandardPasswordEncoder("sha-384", 48)),
            entry("SSHA512", new LdapStandardPasswordEncoder("sha-512", 64)),
            entry("MD5", md5Encoder),
            entry("SMD5", md5Encoder),
            entry("PKCS5S2", new LdapPbkdfPasswordEncoder()),
            entry(idForEncode, new LdapCryptPasswordEncoder()));

        DelegatingPasswordEncoder encoder = new DelegatingPasswordEncoder(idForEncode, encoders);

        // A stored value without a known prefix is compared as plain text, so a stored "secret"
        // matches the input "secret".
        encoder.setDefaultPasswordEncoderForMatches(NoOpPasswordEncoder.getInstance());

        return encoder;
    }

    /** Bind authenticator, enabled by property. */
    @Bean
    @ConfigurationProperties(prefix = "spring.ldap.bind-authenticator")
    @ConditionalOnProperty(name = "spring.ldap.bind-authenticator.enabled", havingValue = "true")
    public LdapAuthenticator bindAuthenticator(LdapContextSource ctxSrc) {
        BindAuthenticator authenticator = new BindAuthenticator(ctxSrc);

        // {0} is replaced by the login name, so "jdoe" binds as "uid=jdoe,ou=people" relative to
        // the context source base.
        authenticator.setUserDnPatterns(new String[] {"uid={0},ou=people"});

        return authenticator;
    }

    /** Password comparison authenticator, used when no other authenticator is defined. */
    @Bean
    @ConfigurationProperties(prefix = "spring.ldap.password-comparison-authenticator")
    @ConditionalOnMissingBean
    public LdapAuthenticator passwordComparisonAuthenticator(PasswordEncoder pwdEncoder, LdapContextSource ctxSrc) {
        PasswordComparisonAuthenticator authenticator = new PasswordComparisonAuthenticator(ctxSrc);

        // Uses the primary delegating encoder, so the submitted password is checked against
        // whatever scheme the stored attribute names.
        authenticator.setPasswordEncoder(pwdEncoder);
        authenticator.setUserDnPatterns(new String[] {"uid={0},ou=people"});

        return authenticator;
    }

    /** LDAP authorities populator. */
    @Bean
    @ConfigurationProperties(prefix = "spring.ldap.authorities")
    public DefaultLdapAuthoritiesPopulator authoritiesPopulator(LdapContextSource ctxSrc,
        @Value("${spring.ldap.user-details.groupMemberAttributeName:uniquemember}") String grpMemberAttrName,
        @Value("${spring.ldap.user-details.groupSearchBase:ou=groups}") String searchBase
    ) {
        DefaultLdapAuthoritiesPopulator populator = new DefaultLdapAuthoritiesPopulator(ctxSrc, searchBase);

        // With the default attribute this yields "(uniquemember={0})". Spring fills {0} with the
        // user's DN, so groups listing that DN as a member are found under searchBase.
        populator.setGroupSearchFilter("(" + grpMemberAttrName + "={0})");

        // An empty prefix keeps each group role name unchanged instead of adding the default
        // "ROLE_" prefix.
        populator.setRolePrefix("");

        return populator;
    }

    /**
     * @param ctxSrc Context source.
     * @param authoritiesPopulator Authorities populator (groups under the configured group search base).
     */
    @Bean
    @Primary
    @ConfigurationProperties(prefix = "spring.ldap.user-details")
    public LdapAccountDetailsService userDetailsManager(LdapContextSource ctxSrc,
        LdapAuthoritiesPopulator authoritiesPopulator
    ) {
        // Looks users up under ou=people by uid, so "jdoe" is found with "(uid=jdoe)". Group
        // authorities come from the injected populator.
        LdapAccountDetailsService ldapDetailsMgr = new LdapAccountDetailsService(
            new FilterBasedLdapUserSearch("ou=people", "(uid={0})", ctxSrc), authoritiesPopulator, detailsMgr);

        // Uses the same mapper type as the authentication provider, so a lookup and a login build
        // the account the same way.
        ldapDetailsMgr.setUserDetailsMapper(new AccountLDAPContextMapper(adminRole, detailsMgr));

        return ldapDetailsMgr;
    }

    /**
     * @param authenticator Authenticator.
     * @param authoritiesPopulator Authorities populator.
     */
    @Bean
    @ConfigurationProperties(prefix = "spring.ldap.authentication-provider")
    public AuthenticationProvider authenticationProvider(LdapAuthenticator authenticator,
        LdapAuthoritiesPopulator authoritiesPopulator
    ) {
        LdapAuthenticationProvider provider = new CustomLdapAuthenticationProvider(authenticator, authoritiesPopulator);

        // Replaces the provider's default mapper, so a successful login returns an account built
        // from adminRole and the account service rather than a plain LDAP user.
        provider.setUserDetailsContextMapper(new AccountLDAPContextMapper(adminRole, detailsMgr));

        return provider;
    }
}
