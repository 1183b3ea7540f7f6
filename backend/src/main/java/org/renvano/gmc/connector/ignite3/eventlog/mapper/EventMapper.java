/*
 * Turns Ignite event log events into either a QueryEvent or a generic EventInfo record. For a
 * QueryEvent the status is worked out first, from the event type and the error message. The
 * query's fields are then read from the event's field map by fixed keys. The status also decides
 * where the start time and duration come from. The helper methods cast field values directly, so a
 * value of an unexpected type throws ClassCastException, and an absent key yields null.
 */
package org.renvano.gmc.connector.ignite3.eventlog.mapper;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.ignite3.internal.eventlog.api.Event;
import org.apache.ignite3.internal.eventlog.event.EventUser;
import org.renvano.gmc.connector.ignite3.eventlog.dto.EventInfo;
import org.renvano.gmc.connector.ignite3.query.dto.QueryEvent;
import org.renvano.gmc.connector.ignite3.query.dto.QueryStatus;
import org.renvano.gmc.connector.ignite3.query.dto.QueryType;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

/**
 * Mapper for event log events.
 */
public class EventMapper {
    /**
     * In toQueryStatus only QUERY_STARTED means a running query; every other type is treated as
     * completed. EventService also uses both values to pick out query events.
     */
    public static final String QUERY_STARTED_TYPE = "QUERY_STARTED";
    public static final String QUERY_FINISHED_TYPE = "QUERY_FINISHED";
    public static final String SQL_FIELD_NAME = "sql";

    private static final String ID_FIELD_NAME = "id";
    private static final String TYPE_FIELD_NAME = "type";
    private static final String INITIATOR_NODE_FIELD_NAME = "initiatorNode";
    private static final String TRANSACTION_ID_FIELD_NAME = "transactionId";
    private static final String PARENT_ID_FIELD_NAME = "parentId";
    private static final String START_TIME_FIELD_NAME = "startTime";
    private static final String SCHEMA_FIELD_NAME = "schema";
    private static final String STATEMENT_NUM_FIELD_NAME = "statementNum";
    private static final String ERROR_MESSAGE_FIELD_NAME = "errorMessage";

    /**
     * Whole-string, case-sensitive matches that mark a query as CANCELED rather than FAILED, so
     * "Query timeout." with a trailing period counts as FAILED.
     */
    private static final Set<String> CANCEL_ERROR_MESSAGES = Set.of(
            "The query was cancelled while executing.",
            "Query timeout"
    );

    /**
     * Converts an ignite event to a query event.
     *
     * @param evt ignite event
     * @return query event
     */
    public static QueryEvent toQueryEvent(Event evt) {
        // Computed before the builder chain because the status below chooses how the start time
        // and duration are filled.
        QueryStatus status = toQueryStatus(evt);

        QueryEvent qryEvt = new QueryEvent().setId(fieldToUUID(evt.getFields(), ID_FIELD_NAME))
                .setInitiatorNode(fieldToString(evt.getFields(), INITIATOR_NODE_FIELD_NAME))
                .setQueryType(toQueryType(evt))
                .setStatus(status)
                .setTransactionId(fieldToUUID(evt.getFields(), TRANSACTION_ID_FIELD_NAME))
                .setParentId(fieldToUUID(evt.getFields(), PARENT_ID_FIELD_NAME))
                .setStatementNum(toStatementNumber(evt))
                .setSchema(fieldToString(evt.getFields(), SCHEMA_FIELD_NAME))
                .setSql(fieldToString(evt.getFields(), SQL_FIELD_NAME))
                .setErrorMessage(fieldToString(evt.getFields(), ERROR_MESSAGE_FIELD_NAME));

        // A started event uses its own timestamp as the start time and gets no duration. A
        // finished event takes its start from the startTime field: startTime 1000 with timestamp
        // 1500 gives a duration of 500.
        if (status == QueryStatus.RUNNING) {
            qryEvt.setStartedAt(evt.getTimestamp());
        } else {
            // The value must be a Long or the cast throws. When the key is absent, both the start
            // time and the duration stay unset.
            Long startTime = (Long) evt.getFields().get(START_TIME_FIELD_NAME);

            if (startTime != null) {
                qryEvt.setStartedAt(startTime)
                        .setDuration(evt.getTimestamp() - startTime);
            }
        }
        return qryEvt;
    }

    /**
     * Converts an event query type field to a {@link QueryType}.
     *
     * @param evt ignite event
     * @return query type or null if the field is not found
     */
    private static QueryType toQueryType(Event evt) {
        String name = fieldToString(evt.getFields(), TYPE_FIELD_NAME);

        // valueOf throws IllegalArgumentException for a name that matches no QueryType constant.
        return name != null ? QueryType.valueOf(name) : null;
    }

    /**
     * Converts an event to an EventInfo object.
     *
     * @param igniteEvent to be converted
     * @return resulting EventInfo object
     */
    public static EventInfo toEventInfo(Event igniteEvent) {
        EventInfo event = new EventInfo();
        // A new random id is made on each call, so the same Ignite event mapped twice gives two
        // different ids.
        event.setId(UUID.randomUUID());
        event.setType(igniteEvent.getType());
        event.setTimestamp(igniteEvent.getTimestamp());
        event.setProductVersion(igniteEvent.getProductVersion());

        EventUser user = igniteEvent.getUser();
        // The user is optional; without it, the user and the provider stay unset.
        if (user != null) {
            event.setUser(user.username());
            event.setUserProvider(user.authenticationProvider());
        }

        // All raw fields are kept as attributes, including those that toQueryEvent reads
        // separately.
        event.setAttributes(igniteEvent.getFields());

        return event;
    }

    /**
     * Converts an event statement number field to an Integer.
     *
     * @param evt ignite event
     * @return statement number or null
     */
    private static Integer toStatementNumber(Event evt) {
        Integer num = (Integer) evt.getFields().get(STATEMENT_NUM_FIELD_NAME);
        // Negative statement numbers count as absent, so -1 maps to null, while 0 and above pass
        // through.
        return (num == null || num < 0) ? null : num;
    }

    /**
     * Converts an event to a query status.
     *
     * @param evt ignite event
     * @return query status
     */
    private static QueryStatus toQueryStatus(Event evt) {
        // Calls equals on getType(), so an event with a null type throws NullPointerException
        // here.
        if (evt.getType().equals(QUERY_STARTED_TYPE)) {
            return QueryStatus.RUNNING;
        }

        String errMsg = fieldToString(evt.getFields(), ERROR_MESSAGE_FIELD_NAME);

        // hasText treats null, empty and whitespace-only messages as no error, so all of these
        // yield FINISHED.
        if (!StringUtils.hasText(errMsg)) {
            return QueryStatus.FINISHED;
        }

        if (CANCEL_ERROR_MESSAGES.contains(errMsg)) {
            return QueryStatus.CANCELED;
        }
        return QueryStatus.FAILED;
    }

    public static String fieldToString(Map<String, Object> fields, String fieldName) {
        return (String) fields.get(fieldName);
    }

    @Nullable
    private static UUID fieldToUUID(Map<String, Object> fields, String fieldName) {
        String str = fieldToString(fields, fieldName);

        // A present value must be a valid UUID string, or UUID.fromString throws
        // IllegalArgumentException.
        return str != null ? UUID.fromString(str) : null;
    }
}
