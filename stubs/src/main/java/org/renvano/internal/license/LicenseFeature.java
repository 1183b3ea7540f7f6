/*
 * Replaces the GridGain 9 licence feature enum (org.renvano.internal.license.LicenseFeature, renamed GridGain 9
 * internals, not served by any registry). Called members only: the connector checks the feature names a cluster's
 * licence lists against these constants.
 */
package org.renvano.internal.license;

/**
 * Features a RenvaNo 9 licence can grant, named as in the licence's feature list.
 */
public enum LicenseFeature {
    /** Data center replication. */
    DATA_CENTER_REPLICATION
}
