/*
 * Unchecked exception for a failed action, built from either a message or an underlying cause.
 */
package org.renvano.gmc.services.action.exception;

public class ActionExecutionException extends RuntimeException {
    public ActionExecutionException(String msg) {
        super(msg);
    }

    public ActionExecutionException(Throwable cause) {
        super(cause);
    }
}
