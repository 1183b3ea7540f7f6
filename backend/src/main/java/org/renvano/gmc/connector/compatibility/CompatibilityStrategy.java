package org.renvano.gmc.connector.compatibility;

public interface CompatibilityStrategy {
    /**
     * @param version Version to check.
     * @return true if strategy supports the given version
     */
    boolean supports(String version);
}
