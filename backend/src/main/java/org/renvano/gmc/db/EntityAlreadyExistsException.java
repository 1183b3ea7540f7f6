/*
 * Unchecked exception, carrying only a message, for an entity that already exists.
 */
package org.renvano.gmc.db;

public class EntityAlreadyExistsException extends RuntimeException {
    /**
     * @param msg Exception message.
     */
    public EntityAlreadyExistsException(String msg) {
        super(msg);
    }
}
