/*
 * Converts running-query records between three forms: a cluster's query event, the stored
 * running-query entity and the response objects. Each method is a static, stateless field copy.
 * queryEventToRunningQuery produces the stored entity, tagging it with the cluster it came from.
 * runningQueryToResponse turns that entity into a response. querySessionDetailedResponse maps a
 * separate query-session type, building the failure block only when a stack trace exists.
 */
package org.renvano.gmc.ai3.query.mapper;

import java.util.UUID;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.ai3.query.dto.RunningQuery;
import org.renvano.gmc.ai3.query.dto.RunningQueryResponse;
import org.renvano.gmc.connector.ignite3.query.dto.QueryEvent;
import org.renvano.gmc.dto.FailedReasonResponse;
import org.renvano.gmc.query.dto.QuerySession;
import org.renvano.gmc.query.dto.QuerySessionResponse;

public class RunningQueryMapper {

    /**
     * Enum values are stored as their names. A null query type stays null, but the event's status
     * has no null check, so it must always be set.
     */
    public static RunningQuery queryEventToRunningQuery(UUID clusterId, QueryEvent evt) {
        return new RunningQuery()
          .setClusterId(clusterId)
          .setId(evt.getId())
          .setInitiatorNode(evt.getInitiatorNode())
          .setQueryType((evt.getQueryType() != null) ? evt.getQueryType().name() : null)
          .setStatus(evt.getStatus().name())
          .setStartedAt(evt.getStartedAt())
          .setDuration(evt.getDuration())
          .setTransactionId(evt.getTransactionId())
          .setParentId(evt.getParentId())
          .setStatementNum(evt.getStatementNum())
          .setSchema(evt.getSchema())
          .setSql(evt.getSql())
          .setErrorMessage(evt.getErrorMessage());
    }

    /**
     * The cluster id is not copied into the response, and the entity's query type is passed on as
     * the response's type.
     */
    public static RunningQueryResponse runningQueryToResponse(RunningQuery qry) {
        return RunningQueryResponse.builder()
          .id(qry.getId())
          .initiatorNode(qry.getInitiatorNode())
          .type(qry.getQueryType())
          .status(qry.getStatus())
          .startedAt(qry.getStartedAt())
          .duration(qry.getDuration())
          .transactionId(qry.getTransactionId())
          .parentId(qry.getParentId())
          .statementNum(qry.getStatementNum())
          .schema(qry.getSchema())
          .sql(qry.getSql())
          .errorMessage(qry.getErrorMessage())
          .build();
    }

    public static QuerySessionResponse.QuerySessionDetailedResponse querySessionDetailedResponse(QuerySession ses) {
        // Ignite's F.isEmpty treats a null or zero-length stack trace as empty, so such sessions
        // get a null failed reason instead of an empty one.
        FailedReasonResponse failedReason = !F.isEmpty(ses.getStacktrace())
          ? new FailedReasonResponse(ses.getStacktrace())
          : null;

        return QuerySessionResponse.QuerySessionDetailedResponse.builder()
          .queryInitiatorId(ses.getQueryInitiatorId())
          .failedReason(failedReason)
          .globalQueryId(ses.getGlobalQueryId())
          .query(ses.getQuery())
          .queryType(ses.getQueryType())
          .schemaName(ses.getSchemaName())
          .startedAt(ses.getStartedAt())
          .duration(ses.getDuration())
          .cancellable(ses.isCancellable())
          .local(ses.isLocal())
          .enforceJoinOrder(ses.isEnforceJoinOrder())
          .lazy(ses.isLazy())
          .distributedJoins(ses.isDistributedJoins())
          .nodeId(ses.getNodeId())
          .status(ses.getStatus())
          .build();
    }
}
