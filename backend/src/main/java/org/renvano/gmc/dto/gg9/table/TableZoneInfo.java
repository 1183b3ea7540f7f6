/*
 * Lombok data holder mapping a schema table to its zone name.
 */
package org.renvano.gmc.dto.gg9.table;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TableZoneInfo {
    private String schemaName;
    private String tableName;
    private String zoneName;
}
