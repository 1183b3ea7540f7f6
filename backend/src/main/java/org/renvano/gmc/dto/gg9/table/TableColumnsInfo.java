/*
 * Lombok data holder naming one table column by schema, table, column and type, with chained
 * setters.
 */
package org.renvano.gmc.dto.gg9.table;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TableColumnsInfo {
    private String schemaName;
    private String tableName;
    private String columnName;
    private String columnType;
}
