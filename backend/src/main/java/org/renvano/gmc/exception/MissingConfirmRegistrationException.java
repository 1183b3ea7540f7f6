package org.renvano.gmc.exception;

/**
 * Registration is done but the account must confirm its email before it can sign in.
 */
public class MissingConfirmRegistrationException extends RuntimeException {
    /** Email to confirm. */
    private final String email;

    /**
     * @param msg Msg.
     * @param email Email to confirm.
     */
    public MissingConfirmRegistrationException(String msg, String email) {
        super(msg);
        this.email = email;
    }

    /**
     * @return Email to confirm.
     */
    public String getEmail() {
        return email;
    }
}
