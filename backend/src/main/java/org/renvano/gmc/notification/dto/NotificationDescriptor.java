package org.renvano.gmc.notification.dto;

import java.util.Locale;

import org.renvano.gmc.notification.INotificationDescriptor;

/**
 * Notifications sent by e-mail or SMS; the message codes are {@code notification.<name>.subject|message}.
 */
public enum NotificationDescriptor implements INotificationDescriptor {
    /** Welcome letter on sign up. */
    WELCOME_LETTER,

    /** Welcome letter for an account created by an administrator. */
    ADMIN_WELCOME_LETTER,

    /** Account deleted. */
    ACCOUNT_DELETED,

    /** Password reset link. */
    PASSWORD_RESET,

    /** Password changed. */
    PASSWORD_CHANGED,

    /** Activation link. */
    ACTIVATION_LINK,

    /** Account locked after failed logins. */
    LOCKED,

    /** Account locked by an administrator. */
    LOCKED_MANUALLY,

    /** Account unlocked. */
    UNLOCKED,

    /** Invited to a team. */
    INVITED_TO_TEAM,

    /** Removed from a team. */
    REMOVED_FROM_TEAM,

    /** Got access to a shared cluster. */
    ACCOUNT_ACCESSED_TO_SHARED_CLUSTER,

    /** Lost access to a shared cluster. */
    REMOVE_ACCESS_TO_SHARED_CLUSTER,

    /** Alert by e-mail. */
    ALERT_EMAIL,

    /** Alert by SMS. */
    ALERT_SMS;

    /** @return Prefix of the message codes. */
    private String codePrefix() {
        return "notification." + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** {@inheritDoc} */
    @Override public String subjectCode() {
        return codePrefix() + ".subject";
    }

    /** {@inheritDoc} */
    @Override public String messageCode() {
        return codePrefix() + ".message";
    }
}
