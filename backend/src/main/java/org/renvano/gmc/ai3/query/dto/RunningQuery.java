package org.renvano.gmc.ai3.query.dto;

import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * SQL query running (or run) on an Ignite 3 cluster, built from the cluster's query events.
 */
@Data
@Accessors(chain = true)
public class RunningQuery {
    /** Cluster id. */
    private UUID clusterId;

    /** Query id. */
    private UUID id;

    /** Initiator node. */
    private String initiatorNode;

    /** Query type. */
    private String queryType;

    /** Query status. */
    private String status;

    /** Start time in milliseconds. */
    private Long startedAt;

    /** Duration in milliseconds. */
    private Long duration;

    /** Transaction id. */
    private UUID transactionId;

    /** Id of the parent (script) query. */
    private UUID parentId;

    /** Number of the statement in the script. */
    private Integer statementNum;

    /** Schema. */
    private String schema;

    /** SQL text. */
    private String sql;

    /** Error message. */
    private String errorMessage;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(RunningQuery.class, this);
    }
}
