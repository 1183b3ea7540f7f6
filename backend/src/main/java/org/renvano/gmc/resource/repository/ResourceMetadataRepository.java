package org.renvano.gmc.resource.repository;

import java.util.List;

import org.apache.ignite.springdata.repository.config.Query;
import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.resource.ResourceMetadata;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(
        cacheName = "ResourceMetadataCache",
        igniteInstance = "USERS_IGNITE"
)
public interface ResourceMetadataRepository extends GccRepository<ResourceMetadata, String> {

    /**
     * @param type Resource type.
     * @param createdAt Creation timestamp upper bound.
     * @param limit The maximum number of results to return.
     * @return Resource Ids of the given type which created_at field less than given timestamp.
     */
    @Query("SELECT id FROM ResourceMetadata WHERE type = $1 AND createdAt < $2 LIMIT $3")
    List<String> findIdByTypeLessThenCreatedAtWithLimit(String type, long createdAt, int limit);

}
