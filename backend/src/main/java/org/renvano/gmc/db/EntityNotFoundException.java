package org.renvano.gmc.db;

/**
 * Class of exception for entity not found cases.
 */
public class EntityNotFoundException extends RuntimeException {
    /**
     * @param msg Exception message.
     */
    public EntityNotFoundException(String msg) {
        super(msg);
    }
}
