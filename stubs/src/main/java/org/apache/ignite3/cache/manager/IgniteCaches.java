/*
 * Replaces the GridGain 9 client's cache facade (org.apache.ignite3.cache.manager.IgniteCaches: GridGain 9 API under
 * the relocated Ignite 3 package, in no Apache Ignite 3.1.0 artifact). Called members only: none; the type is only
 * returned by connector.client.thin.SharedThinClient#caches().
 */
package org.apache.ignite3.cache.manager;

/**
 * Facade of a RenvaNo 9 cluster's caches.
 */
public interface IgniteCaches {
}
