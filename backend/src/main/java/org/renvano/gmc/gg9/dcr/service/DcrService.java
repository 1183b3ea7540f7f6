/*
 * Keeps stored DCR replications in step with what a connector reports, and pushes each change to
 * the accounts of the cluster over STOMP. saveReplications replaces a cluster's stored set with a
 * new snapshot, reusing ids by name, deleting dropped entries, then broadcasting.
 * createReplication and startReplication go through the connector as reactive calls. Reads are
 * narrowed to the clusters an account can see.
 */
package org.renvano.gmc.gg9.dcr.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.api.client.connector.gg9.message.dcr.CreateReplicationRequest;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.ReplicationDetails;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.StartStopReplicationRequest;
import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.connector.service.ConnectorService;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.gg9.table.TableInfo;
import org.renvano.gmc.gg9.dcr.dto.Replication;
import org.renvano.gmc.gg9.dcr.dto.ReplicationKey;
import org.renvano.gmc.gg9.dcr.mapper.ReplicationMapper;
import org.renvano.gmc.gg9.dcr.repository.ReplicationRepository;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.services.gg9.TableService;
import org.renvano.gmc.utils.CollectionUtils;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * GG9 DCR service.
 */
@Service
@RequiredArgsConstructor
public class DcrService {

    private final SimpMessagingTemplate template;

    private final ReplicationRepository repo;

    private final ReplicationMapper mapper;

    private final ClusterService clusterSrvc;

    private final TableService tableSrvc;

    private final ConnectorService connector;

    /**
     * Entries whose target cluster the account cannot see are dropped after loading.
     */
    public Collection<Replication> replications(UUID accId, UUID clusterId) {
        return filterByAccount(replications(clusterId), accId);
    }

    public void saveReplications(UUID clusterId, Collection<ReplicationDetails> replications) {
        List<Replication> oldReplications = repo.findAllByTargetClusterId(clusterId);
        // If two stored entries share a name, the merge function keeps the later one's id.
        Map<String, UUID> nameToIdMapping = oldReplications.stream()
            .collect(Collectors.toMap(ReplicationDetails::getName, Replication::getId, (first, last) -> last));

        Map<ReplicationKey, Replication> updated = CollectionUtils.fromNullableCollection(replications)
            .map(rep -> {
                // A known name keeps its stored id; a new name gets a name-derived id, which
                // computeIfAbsent records so a repeat of that name reuses it.
                UUID repId = nameToIdMapping.computeIfAbsent(rep.getName(), this::generateId);
                return ReplicationMapper.toReplication(repId, clusterId, rep);
            }).collect(Collectors.toMap(Replication::toReplicationKey, Function.identity()));
        repo.save(updated);

        Set<ReplicationKey> updatedReplicationIds = updated.keySet();
        // Stored keys missing from the new snapshot are deleted after the save, e.g. stored A,B
        // and incoming B,C saves B,C and then deletes A.
        Set<ReplicationKey> toDeleteVersionKeys = oldReplications.stream()
            .map(Replication::toReplicationKey)
            .filter(Predicate.not(updatedReplicationIds::contains))
            .collect(Collectors.toSet());
        if (!toDeleteVersionKeys.isEmpty()) {
            repo.deleteAllById(toDeleteVersionKeys);
        }

        // Broadcasting reloads from the store, so subscribers see what was persisted.
        broadcastClusterReplications(clusterId);
    }

    private Collection<Replication> filterByAccount(Collection<Replication> replications, UUID accId) {
        Set<UUID> visibleClusterIds = clusterSrvc.getAccountClusters(accId);

        return replications.stream()
            .filter(r -> visibleClusterIds.contains(r.getTargetClusterId()))
            .toList();
    }

    private Collection<Replication> replications(UUID clusterId) {
        return repo.findAllByTargetClusterId(clusterId);
    }

    /**
     * Loads once, then sends each account of the cluster its own filtered list as response DTOs on
     * a user destination whose topic embeds the cluster id.
     */
    private void broadcastClusterReplications(UUID clusterId) {
        Collection<Replication> replications = replications(clusterId);

        for (UUID accId: clusterSrvc.getClusterAccounts(clusterId)) {
            Collection<Replication> filteredReplications = filterByAccount(replications, accId);

            template.convertAndSendToUser(
                accId.toString(),
                StompDestinationPatterns.withTopicPrefix("/cluster/gg9/{clusterId}/dcr/replications", clusterId),
                CollectionUtils.mapToList(filteredReplications, mapper::toReplicationResponse)
            );
        }
    }

    public Mono<Replication> createReplication(UUID clusterId, String credentials, CreateReplicationRequest req) {
        // The id comes from the name the connector returns, the same id saveReplications generates
        // for an unseen name.
        return connector.createReplication(clusterId, credentials, req)
            .map(rep -> ReplicationMapper.toReplication(generateId(rep.getName()), clusterId, rep))
            .map(rep -> repo.save(rep.toReplicationKey(), rep));
    }

    public Mono<Void> startReplication(UUID clusterId, UUID replicationId, String credentials, StartStopReplicationRequest req) {
        // Table infos are fetched on subscription; subscribeOn below runs this and the repository
        // lookup on the boundedElastic scheduler.
        return Mono.fromCallable(() -> CollectionUtils.mapToSet(tableSrvc.getTableInfos(clusterId), TableInfo::getTableName))
            .flatMap(tableNames -> {
                // E.g. known {a,b} and requested [a,c] fails with "Unexisting table names: [c]".
                if (!tableNames.containsAll(req.getTables())) {
                    ArrayList<String> missingCaches = new ArrayList<>(req.getTables());
                    missingCaches.removeAll(tableNames);

                    return Mono.error(new IllegalArgumentException("Unexisting table names: " + missingCaches));
                }

                // A missing replication becomes an EntityNotFoundException; a found one is started
                // by name, not id.
                return Mono.justOrEmpty(repo.findById(new ReplicationKey(clusterId, replicationId)))
                    .switchIfEmpty(Mono.error(new EntityNotFoundException(GmcMessageSource.message("err.replication-not-found-by-id", replicationId))));
            }).flatMap(rep -> connector.startReplication(clusterId, rep.getName(), credentials, req))
            .subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * nameUUIDFromBytes hashes the bytes into a version 3 UUID, so equal names give equal ids;
     * getBytes uses the platform default charset.
     */
    private UUID generateId(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes());
    }
}
