package org.renvano.gmc.api.client.connector.ignite3.message;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Cursor opened for one statement of an executed SQL script.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class CursorInfoResponse {
    /** Cursor ID. */
    private UUID id;

    /** Statement text. */
    private String statement;

    /** Query type of the statement. */
    private String queryType;

    /** Whether the statement was executed successfully. */
    private boolean success;

    /**
     * @param id Cursor ID.
     * @param statement Statement text.
     * @param queryType Query type of the statement.
     */
    public CursorInfoResponse(UUID id, String statement, String queryType) {
        this.id = id;
        this.statement = statement;
        this.queryType = queryType;
    }
}
