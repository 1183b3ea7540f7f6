/*
 * Manages deployment artifacts uploaded for a cluster by pairing an artifact record in the
 * repository with a stored resource in ResourceService. Listing reads the cluster's artifact ids
 * and resolves their resource metadata. Upload and delete change both stores. Each then pushes the
 * refreshed list to the cluster's STOMP topic, so subscribed clients see the current set.
 */
package org.renvano.gmc.deployment.service;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.deployment.dto.UploadedArtifact;
import org.renvano.gmc.deployment.dto.UploadedArtifactId;
import org.renvano.gmc.deployment.mapper.UploadedArtifactMapper;
import org.renvano.gmc.deployment.repository.UploadedArtifactRepository;
import org.renvano.gmc.dto.resource.ResourceMetadata;
import org.renvano.gmc.resource.service.ResourceService;
import org.renvano.gmc.utils.CollectionUtils;
import org.springframework.core.io.Resource;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

import static org.renvano.gmc.dto.resource.ResourceType.DEPLOYMENT_ARTIFACT;
import static org.renvano.gmc.messages.GmcMessageSource.message;

@RequiredArgsConstructor
@Service
public class UploadedArtifactService {
    private final UploadedArtifactRepository repo;
    private final ResourceService rsrcSrvc;
    private final SimpMessagingTemplate messagingTemplate;

    /**
     * Returns metadata only for the ids the cluster's records hold; an empty cluster gives an
     * empty id set.
     */
    public Collection<ResourceMetadata> list(UUID clusterId) {
        Set<String> ids = CollectionUtils.mapToSet(repo.findByClusterId(clusterId), UploadedArtifact::getId);

        return rsrcSrvc.getResourceMetadata(ids);
    }

    public String upload(UUID clusterId, UUID accId, Resource rsrc) throws IOException {
        UploadedArtifactId id = new UploadedArtifactId(clusterId, rsrc.getFilename());

        // The key is cluster id plus file name, so a second upload of the same name to a cluster
        // is rejected before anything is stored.
        if (repo.existsById(id))
            throw new IllegalArgumentException(message("err.deployment-duplicated-artifact-name"));

        // A random UUID is used as the storage key, so stored content never collides across
        // clusters or file names.
        String storageKey = UUID.randomUUID().toString();
        rsrcSrvc.saveResource(
            storageKey,
            rsrc,
            rsrc.getFilename(),
            accId,
            DEPLOYMENT_ARTIFACT);

        // The record is written only after the resource is saved, so an IOException from storage
        // leaves no record behind.
        repo.save(id, new UploadedArtifact(clusterId, rsrc.getFilename(), storageKey));

        sendUploadedArtifactsByCluster(clusterId);

        return storageKey;
    }

    /**
     * Ids not found among the cluster's artifacts are skipped silently, which keeps one cluster
     * from deleting another's resources. An empty collection just republishes the list.
     */
    public void delete(UUID clusterId, Collection<String> ids) throws IOException {
        Set<String> clusterArtifactIds = CollectionUtils.mapToSet(repo.findByClusterId(clusterId), UploadedArtifact::getId);

        for (String id : ids) {
            if (!clusterArtifactIds.contains(id))
                continue;

            rsrcSrvc.removeResource(id);
            repo.deleteByClusterIdAndId(clusterId, id);
        }

        sendUploadedArtifactsByCluster(clusterId);
    }

    /**
     * Called after the repository changes, so the list it publishes already reflects the upload or
     * deletion.
     */
    private void sendUploadedArtifactsByCluster(UUID clusterId) {
        messagingTemplate.convertAndSend(
            StompDestinationPatterns.withTopicPrefix("/deployment/{clusterId}/uploaded-artifacts", clusterId),
            CollectionUtils.mapToList(list(clusterId), UploadedArtifactMapper::toUploadedArtifactResponse)
        );
    }
}
