package org.renvano.gmc.repositories;

import org.apache.ignite.springdata22.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.resource.ResourceMetadata;
import org.renvano.gmc.springdata.GccRepository;

/** Resource Metadata repository. */
@RepositoryConfig(cacheName = "ResourceMetadataCache", igniteInstance = "USERS_IGNITE")
public interface ResourceMetadataRepository extends GccRepository<ResourceMetadata, String> {
}
