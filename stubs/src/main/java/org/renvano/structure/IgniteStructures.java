/*
 * Replaces the GridGain 9 client's data structures facade (org.renvano.structure.IgniteStructures, GridGain 9 client
 * API, not served by any registry). Called members only: none; the type is only returned by
 * connector.client.thin.SharedThinClient#structures().
 */
package org.renvano.structure;

/**
 * Facade of a RenvaNo 9 cluster's distributed data structures.
 */
public interface IgniteStructures {
}
