package org.renvano.gmc.connector.ignite3.query.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Query event received from the cluster's event log and sent to Control Center as a running query update.
 */
@Data
@Accessors(chain = true)
public class QueryEvent {
    /** Query ID. */
    @NotNull
    private UUID id;

    /** Name of the node that started the query. */
    private String initiatorNode;

    /** Query type. */
    private QueryType queryType;

    /** Query status. */
    @NotNull
    private QueryStatus status;

    /** Transaction ID. */
    private UUID transactionId;

    /** Parent query ID (for statements of a script). */
    private UUID parentId;

    /** Number of the statement in a script. */
    private Integer statementNum;

    /** Schema name. */
    private String schema;

    /** Query text. */
    private String sql;

    /** Error message of a failed query. */
    private String errorMessage;

    /** Query start time in milliseconds. */
    private Long startedAt;

    /** Query duration in milliseconds, set when the query has finished. */
    private Long duration;
}
