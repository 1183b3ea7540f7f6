/*
 * Chainable data holder that pairs a zone name with its tables' data distributions; Lombok
 * generates the accessors, and each setter returns this.
 */
package org.renvano.gmc.dto.gg9.table;

import java.util.Collection;
import java.util.Comparator;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ZoneDataDistribution {
    /**
     * Sorts by zoneName in natural String order; comparing an entry whose name is null throws
     * NullPointerException.
     */
    public static final Comparator<ZoneDataDistribution> COMPARATOR = Comparator.comparing(ZoneDataDistribution::getZoneName);

    private String zoneName;
    private Collection<TableDataDistribution> tables;
}
