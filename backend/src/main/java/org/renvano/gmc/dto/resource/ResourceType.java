package org.renvano.gmc.dto.resource;

public enum ResourceType {
    /** Application-particular binary data. */
    DEPLOYMENT_ARTIFACT,

    /** Resource file with query execution results. */
    QUERY_EXPORT,

    /** Archived logs. */
    LOG,

    /** Binary type metadata. */
    BINARY_META
}
