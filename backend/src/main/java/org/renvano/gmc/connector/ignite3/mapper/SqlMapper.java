/*
 * Converts a SQL execution result into a SqlQueryResponse of one of three shapes: an affected-row
 * count, a was-applied flag, or the current page of result rows.
 */
package org.renvano.gmc.connector.ignite3.mapper;

import java.util.List;
import java.util.stream.StreamSupport;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite3.sql.ColumnType;
import org.renvano.gmc.api.client.connector.ignite3.message.SqlField;
import org.renvano.gmc.api.client.connector.ignite3.message.SqlQueryResponse;
import org.renvano.gmc.connector.ignite3.service.sql.ResultSetWrapper;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SqlMapper {
    public static final String UPDATED_FIELD = "Updated";
    public static final String WAS_APPLIED = "Was applied";

    /**
     * Checks run in order: an affected-row count other than -1 wins, then a result with no row
     * set, then the row page. For example, an update touching 3 rows gives one INT64 column
     * "Updated" with rows [[3]]. A statement with no rows and no count gives a BOOLEAN "Was
     * applied" row.
     */
    public SqlQueryResponse prepareQueryTaskResponse(ResultSetWrapper resultSetWrapper) {
        try{
            if (resultSetWrapper.affectedRows() != -1L) {
                return new SqlQueryResponse()
                        .setColumns(List.of(new SqlField(UPDATED_FIELD, ColumnType.INT64.name(), null, null)))
                        .setHasMore(false)
                        .setRows(List.of(List.of(resultSetWrapper.affectedRows())));
            }
            if (!resultSetWrapper.hasRowSet()) {
                return new SqlQueryResponse()
                        .setColumns(List.of(new SqlField(WAS_APPLIED, ColumnType.BOOLEAN.name(), null, null)))
                        .setHasMore(false)
                        .setRows(List.of(List.of(resultSetWrapper.wasApplied())));
            }
//        TODO: consider non serializable arrays
            return new SqlQueryResponse()
                    .setColumns(resultSetWrapper.columns())
                    .setHasMore(resultSetWrapper.hasMorePages())
                    .setRows(StreamSupport.stream(resultSetWrapper.currentPage().spliterator(), false)
                            .toList());
        }catch (Throwable e){
            throw e;
        }
    }
}
