/*
 * Lists eleven account event kinds as constants of an enum implementing EventType; it declares no
 * fields or methods of its own.
 */
package org.renvano.gmc.event;

/**
 * Defines admin/user accounts related events
 */
public enum AccountEventType implements EventType {
	ACCOUNT_CREATE,
	ACCOUNT_CREATE_BY_ADMIN,
	ACCOUNT_CHANGED_PERMISSIONS,
	ACCOUNT_UPDATE,
	ACCOUNT_DELETE,
	PASSWORD_RESET,
	PASSWORD_CHANGED,
	RESET_ACTIVATION_TOKEN,
	LOCKED,
	LOCKED_MANUALLY,
	UNLOCKED
}
