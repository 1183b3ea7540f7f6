package org.renvano.gmc.dto.filewatcher;

/**
 * Enum-based representation of OS-level file operations.
 */
public enum FileOperation {
    /** */
    CREATE,

    /** */
    UPDATE,

    /** */
    DELETE;
}
