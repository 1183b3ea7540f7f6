package org.renvano.gmc.exception;

/**
 * Rate limit triggered.
 */
public class TooManyActivationAttemptsException extends RuntimeException {
    /**
     * @param msg Msg.
     */
    public TooManyActivationAttemptsException(String msg) {
        super(msg);
    }
}
