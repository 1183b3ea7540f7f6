package org.renvano.gmc.connector.ignite3.query.mapper;

import java.util.List;
import java.util.stream.StreamSupport;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite3.sql.ColumnType;
import org.renvano.gmc.api.client.connector.ignite3.message.SqlField;
import org.renvano.gmc.api.client.connector.ignite3.message.SqlQueryResponse;
import org.renvano.gmc.connector.ignite3.query.util.ResultSetWrapper;
import org.springframework.stereotype.Component;

/**
 * Helper class to convert service task results to command response.
 */
@Slf4j
@Component
public class SqlMapper {
    /** Field name with number of updated rows. */
    public static final String UPDATED_FIELD = "Updated";

    /** Field name with update status. */
    public static final String WAS_APPLIED = "Was applied";

    /**
     * Prepares the query task response.
     *
     * @param resultSetWrapper Result of the query task.
     * @return The query task response.
     */
    public SqlQueryResponse prepareQueryTaskResponse(ResultSetWrapper resultSetWrapper) {
        try {
            if (resultSetWrapper.affectedRows() != -1) {
                return new SqlQueryResponse()
                        .setColumns(List.of(new SqlField(UPDATED_FIELD, ColumnType.INT64.name(), null, null)))
                        .setHasMore(false)
                        .setRows(List.of(List.of(resultSetWrapper.affectedRows())));
            } else if (!resultSetWrapper.hasRowSet()) {
                return new SqlQueryResponse()
                        .setColumns(List.of(new SqlField(WAS_APPLIED, ColumnType.BOOLEAN.name(), null, null)))
                        .setHasMore(false)
                        .setRows(List.of(List.of(resultSetWrapper.wasApplied())));
            }

            return new SqlQueryResponse()
                    .setColumns(resultSetWrapper.columns())
                    .setHasMore(resultSetWrapper.hasMorePages())
                    .setRows(StreamSupport.stream(resultSetWrapper.currentPage().spliterator(), false).toList());
        } catch (Throwable e) {
            throw e;
        }
    }
}
