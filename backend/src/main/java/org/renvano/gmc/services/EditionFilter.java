package org.renvano.gmc.services;

public interface EditionFilter {
	/**
	 * @param edition Edition name.
	 * @return {@code true} if monitoring functionality supports that edition.
	 */
	boolean supportsEdition(String edition);
}
