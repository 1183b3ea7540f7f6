/*
 * Stores whitelist records in the Ignite cache UserFeatureCache on instance USERS_IGNITE, keyed by
 * each record's own UUID, not by user. Spring Data derives its queries from method names, so
 * renaming a method changes the query it runs.
 */
package org.renvano.gmc.feature.repository;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.feature.dto.UserFeature;
import org.renvano.gmc.springdata.GccRepository;
import org.springframework.stereotype.Repository;

@Repository
@RepositoryConfig(
    cacheName = "UserFeatureCache",
    igniteInstance = "USERS_IGNITE"
)
public interface UserFeatureRepository extends GccRepository<UserFeature, UUID> {
    public List<UserFeature> findByUserId(UUID userId);

    public void deleteByUserId(UUID userId);

    public void deleteByUserIdAndFeature(UUID userId, String feature);
}
