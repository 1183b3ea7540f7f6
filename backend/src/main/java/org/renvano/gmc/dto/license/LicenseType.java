package org.renvano.gmc.dto.license;

/**
 * Enumeration of possible licence types.
 */
public enum LicenseType {
	/** */
	EVL,

	/** */
	ENT,

	/** No licence. */
	NO_LICENSE;
}
