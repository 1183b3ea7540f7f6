/*
 * Declares the version-specific contract for reading system views. Each query method returns SQL
 * text, and its paired mapper turns that query's rows into TableColumnsInfo, Zone or Index
 * objects. The version check comes from the inherited CompatibilityStrategy.
 */
package org.renvano.gmc.connector.compatibility.systemview;

import java.util.List;

import org.apache.ignite3.catalog.IgniteCatalog;
import org.apache.ignite3.table.QualifiedName;
import org.apache.ignite3.table.mapper.Mapper;
import org.renvano.gmc.connector.compatibility.CompatibilityStrategy;
import org.renvano.gmc.dto.gg9.table.Index;
import org.renvano.gmc.dto.gg9.table.TableColumnsInfo;
import org.renvano.gmc.dto.gg9.table.Zone;
import org.jetbrains.annotations.Nullable;

public interface SystemViewStrategy extends CompatibilityStrategy {

    String getTableColumnsQuery();

    Mapper<TableColumnsInfo> getTableColumnsMapper();

    String getZonesQuery();

    Mapper<Zone> getZonesMapper();

    String getIndexesQuery();

    Mapper<Index> getIndexesMapper();

    /**
     * Returns null when no single zone can be chosen, so callers must handle a missing zone.
     */
    @Nullable
    String calculatePrimaryZone(IgniteCatalog catalog, QualifiedName name, List<String> zones);
}
