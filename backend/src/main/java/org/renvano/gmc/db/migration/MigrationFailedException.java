package org.renvano.gmc.db.migration;

/**
 * Thrown when the data storage migration fails or is required but disabled.
 */
public class MigrationFailedException extends RuntimeException {
    /** */
    private static final long serialVersionUID = 0L;

    /**
     * @param msg Message.
     */
    public MigrationFailedException(String msg) {
        super(msg);
    }

    /**
     * @param msg Message.
     * @param cause Cause.
     */
    public MigrationFailedException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
