/*
 * Stand-in host for tries: an in-memory LDAP directory (UnboundID) loaded from an LDIF file. Not part of the product.
 */
package org.renvano.stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Usage: {@code LdapDirectory <ldif> [port] [baseDn]}; defaults: 33389, dc=gmc,dc=local.
 */
public class LdapDirectory {
    /** Starts the directory and keeps it running. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 33389;
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(args.length > 2 ? args[2] : "dc=gmc,dc=local");

        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", port));

        InMemoryDirectoryServer srv = new InMemoryDirectoryServer(cfg);

        srv.importFromLDIF(true, args[0]);
        srv.startListening();

        System.out.println("LDAP DIRECTORY READY port=" + port);
    }
}
