/*
 * Handles uploaded artifacts per cluster and receives deployment unit statuses from a connector.
 * Connector messages on the GG9 units destination go to the code deployment service. Artifact
 * subscriptions, uploads and deletions go to the uploaded artifact service. The controller holds
 * no state beyond these two injected services.
 */
package org.renvano.gmc.deployment.controller;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.rest.client.model.UnitStatus;
import org.renvano.gmc.ai3.deployment.service.CodeDeploymentService;
import org.renvano.gmc.deployment.dto.UploadedArtifactResponse;
import org.renvano.gmc.deployment.mapper.UploadedArtifactMapper;
import org.renvano.gmc.deployment.service.UploadedArtifactService;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.utils.CollectionUtils;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.messaging.simp.annotation.SubscribeMapping;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static java.util.Objects.requireNonNullElse;

@RequiredArgsConstructor
@RestController
@RequestMapping("/api/v1/deployment")
public class UploadedArtifactController {
    /**
     * Multipart part name clients must use for the file; since the request parameter is required,
     * a request without this part is rejected before the method runs.
     */
    public static final String UPLOADED_ARTIFACT_FILE_FIELD = "uploaded-artifact-file";

    private final UploadedArtifactService srvc;

    /** Deployment units of the clusters. */
    private final CodeDeploymentService codeDeploymentSrvc;

    /**
     * Saves the deployment units the connector reads from a GG 9.X cluster.
     *
     * @param clusterId Cluster id.
     * @param statuses Deployment units with the statuses of their versions.
     */
    @MessageMapping("/connector/cluster/gg9/{clusterId}/deployment/units")
    public void saveDeploymentUnits(@DestinationVariable("clusterId") UUID clusterId,
        @Payload(required = false) List<UnitStatus> statuses) {
        // An absent payload binds as null, so it is replaced with an empty list and the service
        // never receives null.
        codeDeploymentSrvc.saveDeploymentUnits(clusterId, requireNonNullElse(statuses, List.of()));
    }

    /**
     * The returned collection is sent straight back to the subscribing client as its initial
     * snapshot of the cluster's artifacts.
     */
    @SubscribeMapping("/deployment/{clusterId}/uploaded-artifacts")
    public Collection<UploadedArtifactResponse> getUploadedArtifacts(
        @DestinationVariable("clusterId") UUID clusterId
    ) {
        // Each stored artifact of the cluster is converted to a response DTO.
        return CollectionUtils.mapToList(srvc.list(clusterId), UploadedArtifactMapper::toUploadedArtifactResponse);
    }

    @PostMapping("/{clusterId}/uploaded-artifacts")
    public void uploadArtifact(
        @AuthenticationPrincipal Account acc,
        @PathVariable("clusterId") UUID clusterId,
        @RequestParam(UPLOADED_ARTIFACT_FILE_FIELD) MultipartFile file
    ) throws IOException {
        // Needs an authenticated principal, because acc.getId() is called without a null check.
        srvc.upload(clusterId, acc.getId(), file.getResource());
    }

    /**
     * Spring splits the comma-separated ids segment into a Set, so duplicates collapse; for
     * example, a,b,a deletes a and b.
     */
    @DeleteMapping("/{clusterId}/uploaded-artifacts/{ids}")
    public void delete(
        @PathVariable("clusterId") UUID clusterId,
        @PathVariable("ids") Set<String> ids
    ) throws IOException {
        srvc.delete(clusterId, ids);
    }
}
