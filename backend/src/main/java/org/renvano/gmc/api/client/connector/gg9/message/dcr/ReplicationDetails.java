package org.renvano.gmc.api.client.connector.gg9.message.dcr;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.experimental.SuperBuilder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Replication state as the connector reports it to Control Center.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class ReplicationDetails {
    /** Replication name. */
    private String name;

    /** Source cluster name. */
    private String sourceClusterName;

    /** Source cluster connection details. */
    private ReplicationConnectionDetails connection;

    /** Worker node name. */
    @Nullable
    private String workerNodeName;

    /** Replication status. */
    private String status;

    /** Replication tables. */
    private List<ReplicationTableDetails> tables;

    /** Full state transfer progress. */
    private int fstProgress;

    /** Error of the whole replication. */
    @Nullable
    private ReplicationErrorDetails error;

    /** Source cluster connection details. */
    @Data
    @Accessors(chain = true)
    public static class ReplicationConnectionDetails {
        /** Source cluster addresses. */
        private List<String> sourceClusterAddresses;

        /** Username. */
        @Nullable
        private String username;

        /** Cipher suites of the SSL context. */
        @Nullable
        private List<String> ciphers;

        /** Key store path. */
        @Nullable
        private String keyStorePath;

        /** Trust store path. */
        @Nullable
        private String trustStorePath;
    }

    /** Replication error. */
    @Data
    @Accessors(chain = true)
    public static class ReplicationErrorDetails {
        /** Node where the error happened. */
        @Nullable
        private String workerNode;

        /** Error message. */
        private String message;
    }

    /** Replication state of one table. */
    @Data
    @Accessors(chain = true)
    public static class ReplicationTableDetails {
        /** Table name. */
        private String name;

        /** Table replication status. */
        private String status;

        /** Table replication error. */
        @Nullable
        private ReplicationErrorDetails error;
    }
}
