package org.renvano.gmc.ai3.query.dto;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;

/**
 * Running query as shown in the UI.
 */
@Value
@Builder
public class RunningQueryResponse {
    /** Query id. */
    UUID id;

    /** Initiator node. */
    String initiatorNode;

    /** Query type. */
    String type;

    /** Query status. */
    String status;

    /** Start time in milliseconds. */
    Long startedAt;

    /** Duration in milliseconds. */
    Long duration;

    /** Transaction id. */
    UUID transactionId;

    /** Id of the parent (script) query. */
    UUID parentId;

    /** Number of the statement in the script. */
    Integer statementNum;

    /** Schema. */
    String schema;

    /** SQL text. */
    String sql;

    /** Error message. */
    String errorMessage;
}
