/*
 * Export-specific unchecked failure; code that catches ActionExecutionException catches this too.
 */
package org.renvano.gmc.services.action.exception;

public class ExportExecutionException extends ActionExecutionException {
    public ExportExecutionException(String msg) {
        super(msg);
    }

    public ExportExecutionException(Throwable cause) {
        super(cause);
    }
}
