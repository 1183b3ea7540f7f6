package org.renvano.gmc.query.dto;

import java.util.UUID;

import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.experimental.SuperBuilder;
import org.renvano.gmc.dto.FailedReasonResponse;

/**
 * Query session of a cluster as shown in the UI.
 */
@Value
@NonFinal
@SuperBuilder
public class QuerySessionResponse {
    /** Global query id. */
    String globalQueryId;

    /** Query text. */
    String query;

    /** Query type. */
    QueryInfoType queryType;

    /** Schema name. */
    String schemaName;

    /** Start time in milliseconds. */
    long startedAt;

    /** Duration in milliseconds. */
    Long duration;

    /** Whether the query can be cancelled. */
    boolean cancellable;

    /** Local query flag. */
    boolean local;

    /** Enforce join order flag. */
    boolean enforceJoinOrder;

    /** Lazy flag. */
    boolean lazy;

    /** Distributed joins flag. */
    boolean distributedJoins;

    /** Node id. */
    UUID nodeId;

    /** Status. */
    QueryInfoStatus status;

    /**
     * Query session with its failure details.
     */
    @Value
    @SuperBuilder
    public static class QuerySessionDetailedResponse extends QuerySessionResponse {
        /** Id of the query initiator. */
        String queryInitiatorId;

        /** Failure reason. */
        FailedReasonResponse failedReason;
    }
}
