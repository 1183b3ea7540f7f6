/*
 * Carries the parameters for creating a replication: a name, source cluster addresses and
 * replication nodes, which must be non-empty when validated, plus optional credentials and SSL
 * settings. Lombok generates accessors whose setters return the object, so a request can be built
 * in one chain of calls.
 */
package org.renvano.gmc.api.client.connector.gg9.message.dcr;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Data
@Accessors(chain = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class CreateReplicationRequest {
    @NotBlank
    String name;
    @NotEmpty
    List<String> sourceClusterAddresses;
    @Nullable
    AuthenticationConfiguration authConfig;
    @Nullable
    SslConfig sslConfig;
    @NotEmpty
    List<String> replicationNodes;

    @Data
    @Accessors(chain = true)
    @FieldDefaults(level = AccessLevel.PRIVATE)
    public static class AuthenticationConfiguration {
        /**
         * When this class is validated, username and password must each be non-null with at least
         * one non-whitespace character.
         */
        @NotBlank
        String username;
        @NotBlank
        String password;
    }

    @Data
    @Accessors(chain = true)
    @FieldDefaults(level = AccessLevel.PRIVATE)
    public static class SslConfig {
        /**
         * Every SSL field may be null independently of the others.
         */
        @Nullable
        List<String> ciphers;
        @Nullable
        String keyStorePath;
        @Nullable
        String keyStorePassword;
        @Nullable
        String trustStorePath;
        @Nullable
        String trustStorePassword;
    }
}
