/*
 * A migration step that fills ResourceMetadata.type. Rows whose id matches an uploaded artifact
 * get DEPLOYMENT_ARTIFACT, and every row still without a type then gets LOG. It runs only when
 * both the UploadedArtifact and ResourceMetadata caches exist.
 */
package org.renvano.gmc.db.migration.version;

import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.deployment.dto.UploadedArtifact;
import org.renvano.gmc.deployment.repository.UploadedArtifactRepository;
import org.renvano.gmc.dto.resource.ResourceType;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.stereotype.Component;

/**
 * Update ResourceMetadata type.
 */
@Component
public class Version20231106 extends AbstractMigration {
    /** Repository of uploaded artifacts. */
    private final UploadedArtifactRepository uploadedArtifactRepo;

    /** Constructor. */
    protected Version20231106(GccProxy ignite, UploadedArtifactRepository uploadedArtifactRepo) {
        super(ignite);
        this.uploadedArtifactRepo = uploadedArtifactRepo;
    }

    /** {@inheritDoc} */
    @Override public void up() {
        GccCacheProxy<Object, Object> uploadedArtifactCache = ignite.cache(cacheName("UploadedArtifact"));
        GccCacheProxy<Object, Object> rsrcMetadataCache = ignite.cache(cacheName("ResourceMetadata"));

        if (rsrcMetadataCache != null && uploadedArtifactCache != null) {
            Iterable<UploadedArtifact> artifacts = uploadedArtifactRepo.findAll();

            // Each artifact gets one parameterized UPDATE; an artifact with no matching
            // ResourceMetadata row updates nothing.
            for (UploadedArtifact artifact : artifacts) {
                executeSql("UPDATE ResourceMetadata SET type=? WHERE id=?",
                        ResourceType.DEPLOYMENT_ARTIFACT.name(), artifact.getId());
            }

            // This must follow the loop. Run first, it would set LOG on artifact rows too, since
            // their type would still be null at that point.
            executeSql("UPDATE ResourceMetadata SET type=? WHERE type IS null", ResourceType.LOG.name());
        }
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Update ResourceMetadata type.";
    }
}
