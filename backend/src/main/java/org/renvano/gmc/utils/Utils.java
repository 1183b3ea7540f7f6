/*
 * Holds a shared, unmodifiable header map marking content as raw binary.
 */
package org.renvano.gmc.utils;

import java.util.Map;

public class Utils {
    public static final Map<String, Object> HEADERS_WITH_APPLICATION_OCTET_STREAM_CONTENT_TYPE = Map.of(
        "content-type",
        "application/octet-stream"
    );
}
