package org.renvano.gmc.dto.gg9.table;

import java.util.Collection;
import java.util.Comparator;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Table data distribution.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class TableDataDistribution {
    /** Comparator. */
    public static final Comparator<TableDataDistribution> COMPARATOR = Comparator
        .comparing(TableDataDistribution::getSchemaName)
        .thenComparing(TableDataDistribution::getTableName);

    /** Table name. */
    private String tableName;

    /** Schema name. */
    private String schemaName;

    /** Distributions on nodes. */
    private Collection<NodeDataDistribution> nodes;
}
