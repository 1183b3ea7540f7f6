package org.renvano.gmc.api.client.connector.ignite3.message;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.jetbrains.annotations.Nullable;

/**
 * Page of an SQL query result (or its error) sent by the connector.
 */
@Data
@Accessors(chain = true)
public class SqlQueryResponse {
    /** Result columns. */
    private List<SqlField> columns;

    /** Result rows of the page. */
    private List<List<Object>> rows;

    /** Whether the cursor has more pages. */
    private boolean hasMore;

    /** Error message if the query failed. */
    @Nullable
    private String errorMessage;
}
