/*
 * Composite key naming a zone by cluster UUID and zone name. Lombok supplies chained setters, plus
 * equals and hashCode over both fields, and keys sort by cluster first, then by zone name.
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
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
public class ZoneKey implements Serializable, Comparable<ZoneKey> {
    /**
     * Example: keys with the same cluster and names "b" and "a" sort with "a" first. A null
     * cluster ID or zone name throws NullPointerException when compared.
     */
    private static final Comparator<ZoneKey> COMPARATOR = Comparator
            .comparing(ZoneKey::getClusterId)
            .thenComparing(ZoneKey::getZoneName);

    private UUID clusterId;
    private String zoneName;

    @Override
    public String toString() {
        return S.toString(ZoneKey.class, this);
    }

    @Override
    public int compareTo(@NotNull ZoneKey o) {
        return COMPARATOR.compare(this, o);
    }
}
