/*
 * Ignite-backed repository for global partition states in GlobalPartitionStatesCache of
 * USERS_IGNITE, keyed by UUID, with no operations of its own.
 */
package org.renvano.gmc.repositories;

import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.gg9.table.GlobalPartitionStates;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "GlobalPartitionStatesCache", igniteInstance = "USERS_IGNITE")
public interface GlobalPartitionStatesRepository extends GccRepository<GlobalPartitionStates, UUID> {
}
