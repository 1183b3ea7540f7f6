package org.renvano.gmc.dto.license;

import java.time.LocalDate;
import java.util.UUID;

public interface LicenseInformation {
	/**
	 * Gets a license id.
	 *
	 * @return License id.
	 */
	UUID id();

	/**
	 * Gets a license type.
	 *
	 * @return License type.
	 */
	LicenseType type();

	/**
	 * Gets a user e-mail.
	 *
	 * @return User e-mail.
	 */
	String userEmail();

	/**
	 * Gets a date on which license was expired.
	 *
	 * @return License expired date.
	 */
	LocalDate expireDate();

	/**
	 * Gets a limited cluster nodes number.
	 *
	 * @return Nodes number.
	 */
	int maxNodes();

	/**
	 * Gets a current cluster nodes number.
	 *
	 * @return Nodes number.
	 */
	int currentNodes();

	/**
	 * Gets a limited number of CPUs in the cluster.
	 *
	 * @return CPUs number.
	 */
	int maxCpus();

	/**
	 * Gets a current number of CPUs in the cluster.
	 *
	 * @return CPUs number.
	 */
	int currentCpus();

	/**
	 * Gets a flag indicating that current cluster exceeds configured cluster nodes or CPUs
	 *
	 * @return Flag indicating that current cluster exceeds configured cluster nodes or CPUs
	 */
	boolean violated();
}
