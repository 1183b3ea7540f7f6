/*
 * Serializable key for a table, made of cluster id, schema name and table name. Lombok bases
 * equality on all three fields, and compareTo gives these keys a natural sort order.
 */
package org.renvano.gmc.dto.gg9.table;

import java.io.Serializable;
import java.util.Comparator;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.jetbrains.annotations.NotNull;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Accessors(chain = true)
public class TableInfoKey implements Serializable, Comparable<TableInfoKey> {
    /**
     * Sorts by clusterId, then schemaName, then tableName; a null in any compared field throws
     * NullPointerException.
     */
    private static final Comparator<TableInfoKey> COMPARATOR = Comparator
        .comparing(TableInfoKey::getClusterId)
        .thenComparing(TableInfoKey::getSchemaName)
        .thenComparing(TableInfoKey::getTableName);
    private UUID clusterId;
    private String schemaName;
    private String tableName;

    @Override public String toString() {
        // Ignite's S utility builds the string form in place of Lombok's generated toString.
        return S.toString(TableInfoKey.class, this);
    }

    @Override public int compareTo(@NotNull TableInfoKey o) {
        return COMPARATOR.compare(this, o);
    }
}
