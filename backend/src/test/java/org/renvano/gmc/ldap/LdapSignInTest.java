/*
 * Starts an in-memory LDAP directory on a fixed local port from a users LDIF resource, and points
 * the application's `spring.ldap` settings at it with bind authentication turned on. The single
 * test signs in directory users through the form sign-in. It checks that a wrong password is
 * refused and that a correct one creates a stored local account. It also checks that the account's
 * admin flag decides whether the admin API answers.
 */
package org.renvano.gmc.ldap;

import static org.assertj.core.api.Assertions.assertThat;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import org.junit.jupiter.api.Test;
import org.renvano.gmc.AbstractAppTest;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.service.IgniteAccountDetailsService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

/** LDAP sign-in against an in-memory directory (runs in its own JVM: other settings, so another program). */
@TestPropertySource(properties = {
    "control.work-dir=target/test-work-ldap",
    "spring.ldap.urls=ldap://127.0.0.1:" + LdapSignInTest.LDAP_PORT,
    "spring.ldap.base=dc=gmc,dc=local",
    "spring.ldap.bind-authenticator.enabled=true"
})
class LdapSignInTest extends AbstractAppTest {
    /** Port of the directory. */
    static final int LDAP_PORT = 33389;

    static {
        try {
            // The directory's base DN matches `spring.ldap.base`, so the entries it serves lie
            // under the base the application searches.
            InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=gmc,dc=local");
            cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", LDAP_PORT));
            InMemoryDirectoryServer srv = new InMemoryDirectoryServer(cfg);
            // The `true` argument clears any existing entries before the import. The LDIF resource
            // is read through its URL's file path, so it must sit on the file system and not
            // inside a jar.
            srv.importFromLDIF(true, LdapSignInTest.class.getResource("/ldap/users.ldif").getFile());
            srv.startListening();
        }
        catch (Exception e) {
            // Rethrowing as an initializer error makes the class fail to initialize, so every test
            // in it errors instead of running against a directory that is not there.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Stored accounts. */
    @Autowired
    private IgniteAccountDetailsService accounts;

    /** A directory user signs in and gets a local account, admin by group; a wrong password is refused. */
    @Test
    void directoryUserSignsIn() {
        // Refused with 401 before any successful sign-in, so no account has been created for alice
        // yet.
        assertThat(signIn("alice", "wrong").status).isEqualTo(401);

        Browser alice = signIn("alice", "alicepass");
        assertThat(alice.status).isEqualTo(200);
        // The admin list shows alice by her directory login name in the `email` field, which shows
        // that her sign-in carries admin rights.
        assertThat(alice.json("POST", "/api/v1/admin/list", "{}").body()).contains("\"email\":\"alice\"");

        // The stored account takes its last name and admin flag from the directory, not from
        // anything the test sends.
        Account stored = accounts.loadUserByUsername("alice");
        assertThat(stored.getLastName()).isEqualTo("Smith");
        assertThat(stored.isAdmin()).isTrue();

        Browser bob = signIn("bob", "bobpass");
        assertThat(bob.status).isEqualTo(200);
        // Bob signs in fine, but the admin endpoint answers 403 because his account is not an
        // admin.
        assertThat(bob.json("POST", "/api/v1/admin/list", "{}").statusCode()).isEqualTo(403);
        assertThat(accounts.loadUserByUsername("bob").isAdmin()).isFalse();
    }
}
