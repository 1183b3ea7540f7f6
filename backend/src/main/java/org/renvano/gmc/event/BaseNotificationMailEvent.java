package org.renvano.gmc.event;

/**
 * Event carrying the recipient name for notification mails.
 */
public interface BaseNotificationMailEvent {
    /**
     * Get First name.
     *
     * @return first name.
     */
    String getFirstName();

    /**
     * Get Last name.
     *
     * @return last name.
     */
    String getLastName();
}
