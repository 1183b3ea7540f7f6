/*
 * Describes one table index for JSON, with the table and schema names left out of JSON.
 */
package org.renvano.gmc.dto.gg9.table;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Index {
    private int indexId;
    private String indexName;

    /**
     * Ignored in both JSON directions, so it can only be set in code.
     */
    @JsonIgnore
    private String tableName;

    @JsonIgnore
    private String schemaName;

    private String indexType;
    private boolean isUniqueIndex;
    private String indexColumns;
    private String indexState;
}
