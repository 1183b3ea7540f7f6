package org.renvano.gmc.connector.ignite3.query.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for queries that the connector itself runs on a cluster.
 */
public class QueryUtils {
    /** Prefix that marks a query as internal. */
    private static final String INTERNAL_QUERY_PREFIX = "/* CC_INTERNAL */ ";

    /**
     * Marks query as internal.
     *
     * @param stmt Query text.
     * @return Query text marked as internal.
     */
    public static String toInternalQuery(String stmt) {
        return INTERNAL_QUERY_PREFIX + stmt;
    }

    /**
     * Checks whether the query is marked as internal.
     *
     * @param stmt Query text.
     * @return {@code true} if the query is marked as internal.
     */
    public static boolean isInternalQuery(String stmt) {
        return StringUtils.isNotBlank(stmt) && stmt.startsWith(INTERNAL_QUERY_PREFIX);
    }
}
