/*
 * Converts between query request models, stored query entities and response models, and turns
 * stored query sessions into summary or detailed responses. The scan and SQL variants are chosen
 * with instanceof checks in the generic overloads, which then call the typed overloads. Every
 * method is static and builds a new object with chained setters or builders.
 */
package org.renvano.gmc.query.mapper;

import java.util.Collection;
import java.util.UUID;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.dto.FailedReasonResponse;
import org.renvano.gmc.dto.query.Query;
import org.renvano.gmc.dto.query.ScanQuery;
import org.renvano.gmc.dto.query.SqlQuery;
import org.renvano.gmc.query.dto.QuerySession;
import org.renvano.gmc.query.dto.QuerySessionResponse;
import org.renvano.gmc.utils.CollectionUtils;
import org.renvano.gmc.web.model.query.QueryCreateRequest;
import org.renvano.gmc.web.model.query.QueryResponse;
import org.renvano.gmc.web.model.query.QueryUpdateRequest;
import org.renvano.gmc.web.model.query.scan.ScanQueryCreateRequest;
import org.renvano.gmc.web.model.query.scan.ScanQueryResponse;
import org.renvano.gmc.web.model.query.scan.ScanQueryUpdateRequest;
import org.renvano.gmc.web.model.query.sql.SqlQueryCreateRequest;
import org.renvano.gmc.web.model.query.sql.SqlQueryResponse;
import org.renvano.gmc.web.model.query.sql.SqlQueryUpdateRequest;

public class QueryMapper {
    /**
     * Map to entity from request.
     *
     * @param accId account id.
     * @param req request.
     * @return entity.
     */
    public static Query<?> from(UUID accId, QueryCreateRequest req) {
        // Casting to the update type lets a create request reuse the update mapping, with the
        // query id taken from the request itself. A request that is neither scan nor SQL causes an
        // IllegalStateException.
        if (req instanceof ScanQueryCreateRequest)
            return from(req.getId(), accId, (ScanQueryUpdateRequest)req);
        else if (req instanceof SqlQueryCreateRequest)
            return from(req.getId(), accId, (SqlQueryUpdateRequest)req);
        else
            throw new IllegalStateException("Unknown query [type= " + req.getClass() + "]");
    }

    /**
     * Map to entity from request.
     *
     * @param accId account id.
     * @param req request.
     * @return entity.
     */
    public static Query<?> from(UUID qryId, UUID accId, QueryUpdateRequest<?> req) {
        // Unlike the create overload, a request of another type yields null here instead of an
        // exception.
        if (req instanceof ScanQueryUpdateRequest)
            return from(qryId, accId, (ScanQueryUpdateRequest)req);
        else if (req instanceof SqlQueryUpdateRequest)
            return from(qryId, accId, (SqlQueryUpdateRequest)req);

        return null;
    }

    /**
     * Map to entity from request.
     *
     * @param accId account id.
     * @param req request.
     * @return entity.
     */
    public static Query<ScanQuery> from(UUID qryId, UUID accId, ScanQueryUpdateRequest req) {
        // The id and account id come from the caller, not from the request. Timestamps are not
        // set, so createdAt and updatedAt stay as ScanQuery initialises them.
        return new ScanQuery()
            .setId(qryId)
            .setAccountId(accId)
            .setName(req.getName())
            .setCacheName(req.getCacheName())
            .setNodeConsistentId(req.getNodeConsistentId())
            .setPartition(req.getPartition())
            .setKeyFilterRegex(req.getKeyFilterRegex())
            .setValueFilterRegex(req.getValueFilterRegex());
    }

    /**
     * Map to entity from request.
     *
     * @param accId account id.
     * @param req request.
     * @return entity.
     */
    public static Query<SqlQuery> from(UUID qryId, UUID accId, SqlQueryUpdateRequest req) {
        // Copies the SQL text, parameters, schema, node selection and the three execution flags.
        // As with the scan variant, the identity comes from the arguments.
        return new SqlQuery()
            .setId(qryId)
            .setAccountId(accId)
            .setName(req.getName())
            .setQuery(req.getQuery())
            .setParameters(req.getParameters())
            .setDefaultSchema(req.getDefaultSchema())
            .setSelectedNodeConsistentId(req.getSelectedNodeConsistentId())
            .setDistributedJoins(req.isDistributedJoins())
            .setEnforceJoinOrder(req.isEnforceJoinOrder())
            .setLazy(req.isLazy());
    }

    /**
     * Map to response from entity.
     *
     * @param qry entity.
     * @return response.
     */
    public static QueryResponse<?> from(Query<?> qry) {
        // A query of any other subtype, or null, matches neither check and maps to null.
        if (qry instanceof ScanQuery)
            return from((ScanQuery)qry);
        else if (qry instanceof SqlQuery)
            return from((SqlQuery)qry);

        return null;
    }

    /**
     * Map to response from entity.
     *
     * @param qry entity.
     * @return response.
     */
    public static QueryResponse<ScanQueryResponse> from(ScanQuery qry) {
        // The response carries the creation and update timestamps but not the account id, which
        // stays on the entity only.
        return new ScanQueryResponse()
            .setId(qry.getId())
            .setName(qry.getName())
            .setCreatedAt(qry.getCreatedAt())
            .setUpdatedAt(qry.getUpdatedAt())
            .setCacheName(qry.getCacheName())
            .setNodeConsistentId(qry.getNodeConsistentId())
            .setPartition(qry.getPartition())
            .setKeyFilterRegex(qry.getKeyFilterRegex())
            .setValueFilterRegex(qry.getValueFilterRegex());
    }

    /**
     * Map to response from entity.
     *
     * @param qry entity.
     * @return response.
     */
    public static QueryResponse<SqlQueryResponse> from(SqlQuery qry) {
        return new SqlQueryResponse()
            .setId(qry.getId())
            .setName(qry.getName())
            .setCreatedAt(qry.getCreatedAt())
            .setUpdatedAt(qry.getUpdatedAt())
            .setQuery(qry.getQuery())
            .setParameters(qry.getParameters())
            .setDefaultSchema(qry.getDefaultSchema())
            .setSelectedNodeConsistentId(qry.getSelectedNodeConsistentId())
            .setDistributedJoins(qry.isDistributedJoins())
            .setEnforceJoinOrder(qry.isEnforceJoinOrder())
            .setLazy(qry.isLazy());
    }

    /**
     * Map to response from entity.
     *
     * @param queries entity.
     * @return response.
     */
    public static Collection<QueryResponse<?>> from(Collection<Query<?>> queries) {
        // Applies the generic from(Query) to each element, so each element is dispatched to its
        // scan or SQL mapping.
        return CollectionUtils.mapToList(queries, QueryMapper::from);
    }

    /**
     * Builds the summary form of a session used in topic messages. It leaves out the stack trace
     * and the initiator id.
     */
    public static QuerySessionResponse querySessionToResponse(QuerySession ses) {
        return QuerySessionResponse.builder()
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

    public static QuerySessionResponse.QuerySessionDetailedResponse querySessionDetailedResponse(QuerySession ses) {
        // A null or empty stack trace gives a null failedReason, so the detailed response only
        // includes a failure reason when a trace was recorded.
        FailedReasonResponse failedReason = !F.isEmpty(ses.getStacktrace())
            ? new FailedReasonResponse(ses.getStacktrace()) : null;

        // Holds the same fields as the summary response plus the initiator id and the optional
        // failure reason.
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
