/*
 * Sort direction with optional null placement; the bare NULLS_ values name only placement.
 */
package org.renvano.gmc.api.client.connector.gg9.message.dsi;

public enum SortOrder {
    DEFAULT,
    ASC,
    ASC_NULLS_FIRST,
    ASC_NULLS_LAST,
    DESC,
    DESC_NULLS_FIRST,
    DESC_NULLS_LAST,
    NULLS_FIRST,
    NULLS_LAST;
}
