package org.renvano.gmc.utils;

import java.time.Duration;
import java.util.Set;

import org.apache.commons.compress.utils.Sets;

public class MetricUtils {
    /** Node filters that are passed through without encoding. */
    private static final Set<String> NODE_FILTER = Sets.newHashSet("*", "CLIENT", "SERVER");

    /**
     * @param ts Time stamp
     * @param pullInterval Pull interval.
     * @return Time stamp to insert in storage.
     */
    public static long normalizeTs(long ts, Duration pullInterval) {
        return ts - (ts % pullInterval.toMillis());
    }

    /**
     * @param consistentId Consistent ID.
     * @return Encoded consistent ID .
     */
    public static String encodeConsistentId(String consistentId) {
        if (NODE_FILTER.contains(consistentId))
            return consistentId;
        else
            return EncryptionUtils.encodeForUri(consistentId.split(","));
    }
}
