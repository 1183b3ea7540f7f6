package org.renvano.gmc.event;

public enum AccountEventType implements EventType {
    ACCOUNT_CREATE,

    /** Account create by Admin */
    ACCOUNT_CREATE_BY_ADMIN,

    /** Account create by admin link */
    ACCOUNT_CREATE_BY_GRANT_ADMIN_LINK,

    /** Account permissions changed */
    ACCOUNT_CHANGED_PERMISSIONS,

    /** Account updated */
    ACCOUNT_UPDATE,

    /** Account deleted */
    ACCOUNT_DELETE,

    PASSWORD_RESET,

    /** Password changed */
    PASSWORD_CHANGED,

    /** reset activation */
    RESET_ACTIVATION_TOKEN,

    /** account locked */
    LOCKED,

    /** account locked manually */
    LOCKED_MANUALLY,

    /** account unlocked */
    UNLOCKED
}
