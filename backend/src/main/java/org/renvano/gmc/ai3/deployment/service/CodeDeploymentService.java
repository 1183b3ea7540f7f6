package org.renvano.gmc.ai3.deployment.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.ignite.rest.client.model.DeployMode;
import org.apache.ignite.rest.client.model.UnitStatus;
import org.apache.ignite.rest.client.model.UnitVersionStatus;
import org.renvano.gmc.ai3.deployment.dto.CreateDeploymentUnitRequest;
import org.renvano.gmc.ai3.deployment.dto.DeployDeploymentUnitVersionRequest;
import org.renvano.gmc.ai3.deployment.dto.DeploymentUnit;
import org.renvano.gmc.ai3.deployment.dto.DeploymentUnitKey;
import org.renvano.gmc.ai3.deployment.dto.DeploymentVersionStatus;
import org.renvano.gmc.ai3.deployment.dto.UpdateDeploymentUnitRequest;
import org.renvano.gmc.ai3.deployment.dto.UpdateDeploymentUnitVersionRequest;
import org.renvano.gmc.ai3.deployment.mapper.DeploymentMapper;
import org.renvano.gmc.ai3.deployment.repository.DeploymentUnitRepository;
import org.renvano.gmc.api.client.connector.ignite3.message.DeployUnitVersionRequest;
import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.connector.service.ConnectorService;
import org.renvano.gmc.db.EntityAlreadyExistsException;
import org.renvano.gmc.messages.GmcMessageSource;
import org.reactivestreams.Publisher;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Service for managing code deployment of cluster code deployment units.
 */
@Service
@AllArgsConstructor
public class CodeDeploymentService {
    private final SimpMessagingTemplate template;

    private final DeploymentUnitRepository deploymentUnitRepo;

    private final ConnectorService connector;

    /**
     * Retrieves all deployment units for a specific cluster.
     *
     * @param clusterId The unique identifier of the cluster.
     * @return A list of {@link DeploymentUnit} objects associated with the cluster.
     */
    public List<DeploymentUnit> deploymentUnits(UUID clusterId) {
        return deploymentUnitRepo.findAllByClusterId(clusterId);
    }

    /**
     * Retrieves all versions of a specific deployment unit.
     *
     * @param clusterId The unique identifier of the cluster.
     * @param unitId The unique identifier of the deployment unit.
     * @return A list of {@link DeploymentUnit} objects representing all versions of the deployment unit.
     */
    public List<DeploymentUnit> deploymentUnitVersions(UUID clusterId, UUID unitId) {
        return deploymentUnitRepo.findAllByClusterIdAndUnitId(clusterId, unitId);
    }

    private void broadcastClusterUnitsUpdate(UUID clusterId) {
        template.convertAndSend(
                StompDestinationPatterns.withTopicPrefix("/cluster/gg9/{clusterId}/deployment/units", clusterId),
                DeploymentMapper.toDeploymentUnitResponses(deploymentUnitRepo.findAllByClusterId(clusterId))
        );
    }

    /**
     * Saves a deployment unit to the database for a specific cluster.
     *
     * @param clusterId The unique identifier of the cluster.
     * @param deploymentUnit The {@link DeploymentUnit} object to be saved.
     * @throws EntityAlreadyExistsException If the deployment unit with the same name and version already exists.
     * @throws UnsupportedOperationException If the draft version of the deployment unit already exists.
     */
    public void saveDeploymentUnit(UUID clusterId, DeploymentUnit deploymentUnit) {
        DeploymentUnitKey unitKey = new DeploymentUnitKey(clusterId, deploymentUnit.getUnitId(), deploymentUnit.getVersion());

        if (deploymentUnitRepo.saveIfAbsent(unitKey, deploymentUnit) != null) {
            if (deploymentUnit.isDraftVersion()) {
                throw new UnsupportedOperationException(GmcMessageSource.message("err.deployment-unit-version-failed-to-create"));
            }

            throw new EntityAlreadyExistsException(GmcMessageSource.message(
                "err.deployment-unit-already-exists",
                deploymentUnit.getUnitName(),
                deploymentUnit.getVersion()
            ));
        }

        broadcastClusterUnitsUpdate(clusterId);
    }

    /**
     * Creates a draft version of a deployment unit.
     *
     * @param clusterId The unique identifier of the cluster.
     * @param req The {@link CreateDeploymentUnitRequest} containing details for the draft unit.
     * @return The created {@link DeploymentUnit} object.
     * @throws EntityAlreadyExistsException If the deployment unit with the specified name already exists.
     */
    public DeploymentUnit createDraftDeploymentUnit(UUID clusterId, CreateDeploymentUnitRequest req) {
        if (deploymentUnitRepo.existsByClusterIdAndUnitName(clusterId, req.getName())) {
            throw new EntityAlreadyExistsException(GmcMessageSource.message("err.deployment-unit-name-already-exists", req.getName()));
        }

        DeploymentUnit unit = DeploymentUnit.builder()
                .clusterId(clusterId)
                .unitId(req.getUnitId())
                .unitName(req.getName())
                .status(DeploymentVersionStatus.DRAFT.name())
                .createdAt(System.currentTimeMillis())
                .build();

        saveDeploymentUnit(clusterId, unit);

        return unit;
    }

    /**
     * Deploys a draft version of a deployment unit to a specified cluster.
     *
     * @param clusterId The unique identifier of the cluster.
     * @param unitId The unique identifier of the deployment unit.
     * @param versionId The unique identifier of the deployment unit version draft.
     * @param credentials The user credentials for cluster deployment.
     * @param req The {@link DeployDeploymentUnitVersionRequest} containing the deployment request details.
     * @return A {@link Mono} containing the deployed {@link DeploymentUnit}.
     */
    public Mono<DeploymentUnit> deployDraftUnit(
        UUID clusterId,
        UUID unitId,
        UUID versionId,
        String credentials,
        DeployDeploymentUnitVersionRequest req
    ) {
        return Mono.fromCallable(() -> deploymentUnitRepo.findVersion(clusterId, unitId, null))
            .flatMap(unit -> {
                if (unit.getVersionId().equals(versionId)) {
                    return Mono.just(unit);
                }

                return Mono.error(new IllegalArgumentException(GmcMessageSource.message(
                    "err.deployment-unit-invalid-version-id-for-draft",
                    unitId,
                    versionId
                    )));
                }
            )
            .flatMap(unit -> {
                DeployUnitVersionRequest deployRequest = new DeployUnitVersionRequest(
                    unit.getUnitName(),
                    req.unitVersion(),
                    unit.getArtifacts(),
                    req.deploymentMode().name(),
                    req.initialNodes()
                );

                return connector.deployUnit(clusterId, credentials, deployRequest);
            })
            .then(Mono.just(new DeploymentUnitKey(clusterId, unitId, null)))
            .map(deploymentUnitRepo::deleteAndGetById)
            .map(unit -> unit.toBuilder()
                .status(DeploymentVersionStatus.UPLOADING.name())
                .version(req.unitVersion())
                .initialNodes(req.deploymentMode() == DeployMode.ALL ? Collections.emptyList() : req.initialNodes())
                .deployedAt(System.currentTimeMillis())
                .build()
            )
            .doOnSuccess(unit -> saveDeploymentUnit(clusterId, unit));
    }

    /**
     * Clones a version of a deployment unit for a specific cluster.
     *
     * @param clusterId The unique identifier of the cluster.
     * @param unitId The unique identifier of the deployment unit.
     * @param versionId The unique identifier of the version to clone for creating a draft.
     * @return A {@link Mono} containing the cloned {@link DeploymentUnit}.
     * @throws IllegalArgumentException If the specified version is a draft.
     */
    public Mono<DeploymentUnit> cloneUnitVersion(UUID clusterId, UUID unitId, UUID versionId) {
        return Mono.fromCallable(() -> deploymentUnitRepo.findVersionById(clusterId, unitId, versionId))
            .flatMap(unit -> {
                if (unit.isDraftVersion()) {
                    return Mono.error(new IllegalArgumentException(GmcMessageSource.message("err.deployment-unit-failed-to-clone", unitId, versionId)));
                }

                return Mono.just(unit);
            })
            .map(unit -> DeploymentUnit.builder()
                .clusterId(clusterId)
                .unitId(unitId)
                .unitName(unit.getUnitName())
                .status(DeploymentVersionStatus.DRAFT.name())
                .artifacts(unit.getArtifacts())
                .createdAt(System.currentTimeMillis())
                .build()
            )
            .doOnSuccess(newUnit -> saveDeploymentUnit(clusterId, newUnit));
    }

    /**
     * Clones and deploys a version of a deployment unit to a specified cluster.
     *
     * @param clusterId The unique identifier of the cluster.
     * @param unitId The unique identifier of the deployment unit.
     * @param versionId The unique identifier of the version to clone and deploy.
     * @param credentials The user credentials for deployment.
     * @param req The {@link DeployDeploymentUnitVersionRequest} containing the deployment request details.
     * @return A {@link Mono} containing the deployed {@link DeploymentUnit}.
     * @throws IllegalArgumentException If the specified version is a draft or if no artifacts are available.
     */
    public Mono<DeploymentUnit> cloneAndDeployUnit(
        UUID clusterId,
        UUID unitId,
        UUID versionId,
        String credentials,
        DeployDeploymentUnitVersionRequest req
    ) {
        return Mono.fromCallable(() -> deploymentUnitRepo.findVersionById(clusterId, unitId, versionId))
            .flatMap(unit -> {
                if (unit.getArtifacts().isEmpty() || unit.isDraftVersion()) {
                    return Mono.error(new IllegalArgumentException(GmcMessageSource.message("err.deployment-unit-failed-to-clone", unitId, versionId)));
                }

                DeployUnitVersionRequest deployRequest = new DeployUnitVersionRequest(
                    unit.getUnitName(),
                    req.unitVersion(),
                    unit.getArtifacts(),
                    req.deploymentMode().name(),
                    req.initialNodes()
                );

                return connector.deployUnit(clusterId, credentials, deployRequest)
                    .thenReturn(deployRequest);
            })
            .map(deployRequest -> {
                long now = System.currentTimeMillis();

                return DeploymentUnit.builder()
                    .clusterId(clusterId)
                    .unitId(unitId)
                    .unitName(deployRequest.unitName())
                    .status(DeploymentVersionStatus.UPLOADING.name())
                    .version(req.unitVersion())
                    .artifacts(deployRequest.artifacts())
                    .initialNodes(req.deploymentMode() == DeployMode.ALL ? Collections.emptyList() : req.initialNodes())
                    .createdAt(now)
                    .deployedAt(now)
                    .build();
            })
            .doOnSuccess(unit -> saveDeploymentUnit(clusterId, unit));
    }

    /**
     * Renames an existing deployment unit.
     *
     * @param clusterId The unique identifier of the cluster.
     * @param unitId The unique identifier of the deployment unit.
     * @param req The {@link UpdateDeploymentUnitRequest} containing the new name for the deployment unit.
     * @throws UnsupportedOperationException If the deployment unit has multiple versions.
     * @throws EntityAlreadyExistsException If the new name already exists for another deployment unit.
     */
    public void renameDeploymentUnit(UUID clusterId, UUID unitId, UpdateDeploymentUnitRequest req) {
        if (deploymentUnitRepo.countByClusterIdAndUnitId(clusterId, unitId) > 1) {
            throw new UnsupportedOperationException(GmcMessageSource.message("err.deployment-unit-failed-to-rename"));
        }

        if (deploymentUnitRepo.existsByClusterIdAndUnitName(clusterId, req.getName())) {
            throw new EntityAlreadyExistsException(GmcMessageSource.message("err.deployment-unit-name-already-exists", req.getName()));
        }

        deploymentUnitRepo.update(
            new DeploymentUnitKey(clusterId, unitId, null),
            oldUnit -> oldUnit.toBuilder()
                .unitName(req.getName())
                .build(),
            GmcMessageSource.message("err.deployment-unit-not-found", unitId)
        );

        broadcastClusterUnitsUpdate(clusterId);
    }

    /**
     * Updates the artifacts of a deployment unit version.
     *
     * @param clusterId  The unique identifier of the cluster.
     * @param unitId     The unique identifier of the deployment unit.
     * @param versionId  The unique identifier of the version to update.
     * @param req        The {@link UpdateDeploymentUnitVersionRequest} containing updated artifacts for the deployment unit.
     *
     * @throws IllegalArgumentException If the deployment unit version is not a draft or the version ID does not match the draft version ID.
     */
    public void updateDeploymentVersionArtifacts(UUID clusterId, UUID unitId, UUID versionId, UpdateDeploymentUnitVersionRequest req) {
        deploymentUnitRepo.update(
            new DeploymentUnitKey(clusterId, unitId, null),
            oldUnit -> {
                if (!oldUnit.isDraftVersion()) {
                    throw new IllegalArgumentException(GmcMessageSource.message("err.deployment-unit-failed-to-update", unitId, versionId));
                }

                if (!oldUnit.getVersionId().equals(versionId)) {
                    throw new IllegalArgumentException(GmcMessageSource.message("err.deployment-unit-invalid-version-id-for-draft", unitId, versionId));
                }

                return oldUnit.toBuilder()
                        .artifacts(req.getArtifacts())
                        .build();
            },
            GmcMessageSource.message("err.deployment-unit-version-not-found", unitId, null)
        );

        broadcastClusterUnitsUpdate(clusterId);
    }

    /**
     * Saves a list of deployment units and their associated versions to the database.
     *
     * @param clusterId The unique identifier of the cluster.
     * @param statuses  The list of {@link UnitStatus} representing the deployment units and their versions.
     */
    public void saveDeploymentUnits(UUID clusterId, List<UnitStatus> statuses) {
        List<DeploymentUnit> oldUnits = deploymentUnitRepo.findAllByClusterId(clusterId);

        Map<String, UUID> unitNameToIdMapping = oldUnits.stream()
            .collect(Collectors.toMap(DeploymentUnit::getUnitName, DeploymentUnit::getUnitId, (first, last) -> last));

        ArrayList<DeploymentUnit> updatedUnits = new ArrayList<>();

        for (UnitStatus unitStatus : statuses) {
            for (UnitVersionStatus version : unitStatus.getVersionToStatus()) {
                // Reuse the known unit id for this unit name, otherwise generate a new one.
                UUID unitId = unitNameToIdMapping.computeIfAbsent(unitStatus.getId(), name -> UUID.randomUUID());
                DeploymentUnitKey key = new DeploymentUnitKey(clusterId, unitId, version.getVersion());
                String newStatus = version.getStatus().name();

                updatedUnits.add(deploymentUnitRepo.saveOrUpdate(key, oldVal -> {
                    if (oldVal != null) {
                        return oldVal.toBuilder()
                            .status(newStatus)
                            .build();
                    }
                    return DeploymentUnit.builder()
                        .clusterId(clusterId)
                        .unitId(key.getUnitId())
                        .unitName(unitStatus.getId())
                        .version(key.getVersion())
                        .status(newStatus)
                        .build();
                }));
            }
        }

        Set<DeploymentUnitKey> updatedUnitKeys = updatedUnits.stream()
            .map(DeploymentUnit::toDeploymentUnitKey)
            .collect(Collectors.toSet());

        Set<DeploymentUnitKey> toDeleteVersionKeys = oldUnits.stream()
            .filter(Predicate.not(DeploymentUnit::isDraftVersion))
            .map(DeploymentUnit::toDeploymentUnitKey)
            .filter(Predicate.not(updatedUnitKeys::contains))
            .collect(Collectors.toSet());

        if (!toDeleteVersionKeys.isEmpty()) {
            deploymentUnitRepo.deleteAllById(toDeleteVersionKeys);
        }

        broadcastClusterUnitsUpdate(clusterId);
    }

    /**
     * Undeploys all versions of a specified deployment unit from a cluster.
     *
     * @param clusterId The unique identifier of the cluster.
     * @param unitId The unique identifier of the deployment unit to undeploy.
     * @param credentials User credentials for undeploying the unit versions.
     * @return A {@link Mono<Void>} indicating the completion of the undeploy process.
     */
    public Mono<Void> undeployUnit(
        UUID clusterId,
        UUID unitId,
        String credentials
    ) {
        return Flux.fromIterable(deploymentUnitRepo.findAllByClusterIdAndUnitId(clusterId, unitId))
            .flatMap(undeployUnitVersion(clusterId, unitId, credentials))
            .then();
    }

    /**
     * Undeploys selected versions of a deployment unit from a cluster, ordered by creation date.
     *
     * @param clusterId The unique identifier of the cluster.
     * @param unitId The unique identifier of the deployment unit.
     * @param credentials User credentials for undeploying the unit versions.
     * @param versionIds A list of version identifiers to undeploy.
     * @return A {@link Mono<Void>} indicating the completion of the undeploy process.
     */
    public Mono<Void> undeployUnitVersions(
        UUID clusterId,
        UUID unitId,
        String credentials,
        List<UUID> versionIds
    ) {
        List<DeploymentUnit> units = deploymentUnitRepo.findAllByClusterIdAndUnitId(clusterId, unitId);

        List<DeploymentUnit> unitsToUndeploy = units.stream()
            .filter(version -> versionIds.contains(version.getVersionId()))
            .sorted(Comparator.comparing(DeploymentUnit::getCreatedAt, Comparator.nullsLast(Comparator.naturalOrder())))
            .toList();

        return Flux.fromIterable(unitsToUndeploy)
            .flatMap(undeployUnitVersion(clusterId, unitId, credentials))
            .then();
    }

    private Function<DeploymentUnit, Publisher<? extends Void>> undeployUnitVersion(
        UUID clusterId,
        UUID unitId,
        String credentials
    ) {
        return version -> {
            if (version.isDraftVersion()) {
                deploymentUnitRepo.deleteById(new DeploymentUnitKey(clusterId, unitId, null));
                broadcastClusterUnitsUpdate(clusterId);

                return Mono.empty();
            }

            return connector.undeployUnit(clusterId, version.getUnitName(), version.getVersion(), credentials);
        };
    }
}
