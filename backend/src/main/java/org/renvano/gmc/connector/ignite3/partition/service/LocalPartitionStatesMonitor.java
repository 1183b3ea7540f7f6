/*
 * Builds a per-zone picture of where table partitions live, marking which copy holds the primary
 * replica, and sends it to the control center. getState opens a thin client for the call and
 * fetches the local partition states over REST. It groups them into zone, schema, table and node
 * maps, then builds the result in parallel on parallelScheduler. Primary replicas come from the
 * thin client's partition manager through getPrimaryReplicas, whose blocking wait runs on its own
 * scheduler. Tables and zones are sorted by their comparators, because the parallel rails finish
 * in no fixed order.
 */
package org.renvano.gmc.connector.ignite3.partition.service;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.EnumUtils;
import org.apache.ignite.rest.client.model.LocalPartitionStatesResponse;
import org.apache.ignite3.internal.table.partition.HashPartition;
import org.apache.ignite3.lang.util.IgniteNameUtils;
import org.apache.ignite3.table.QualifiedName;
import org.apache.ignite3.table.Table;
import org.renvano.gmc.connector.client.rest.Ignite3Client;
import org.renvano.gmc.connector.client.util.ErrorUtils;
import org.renvano.gmc.connector.client.util.StompDestinationsUtils;
import org.renvano.gmc.connector.client.ws.ControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.partition.mapper.PartitionMapper;
import org.renvano.gmc.connector.monitor.Monitor;
import org.renvano.gmc.connector.monitor.MonitoringStatus;
import org.renvano.gmc.dto.gg9.table.GlobalPartitionStatus;
import org.renvano.gmc.dto.gg9.table.LocalPartition;
import org.renvano.gmc.dto.gg9.table.LocalPartitionState;
import org.renvano.gmc.dto.gg9.table.LocalPartitionStatus;
import org.renvano.gmc.dto.gg9.table.NodeDataDistribution;
import org.renvano.gmc.dto.gg9.table.TableDataDistribution;
import org.renvano.gmc.dto.gg9.table.ZoneDataDistribution;
import org.renvano.gmc.utils.CollectionUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Component("localPartitionStatesMonitor")
@Slf4j
@RequiredArgsConstructor
public class LocalPartitionStatesMonitor extends Monitor<Collection<ZoneDataDistribution>> {

  /**
   * Used only to close the thin client, so the close does not run on the parallel rails.
   */
  @Qualifier("connectorBlockingScheduler")
  private final Scheduler blockingScheduler;

  @Qualifier("primaryReplicasScheduler")
  private final Scheduler primaryReplicasScheduler;

  @Qualifier("connectorParallelScheduler")
  private final Scheduler parallelScheduler;

  private final ControlCenterWsClient wsClient;

  @Override
  public Mono<Collection<ZoneDataDistribution>> getState(Ignite3Client client, MonitoringStatus status) {

    // usingWhen with a single cleanup function closes the thin client on completion, error and
    // cancellation alike. If the REST response has no states list, the pipeline stays empty and
    // collectList yields an empty list.
    return Mono.usingWhen(client.getThinClient(), thinClient -> client.getRecoverApi()
        .getLocalPartitionStates(Collections.emptyList(), Collections.emptyList(), Collections.emptyList())
        .mapNotNull(LocalPartitionStatesResponse::getStates)
        .map(states -> CollectionUtils.mapToList(states, PartitionMapper::mapLocalPartitionStates))
        .flatMapMany(states -> {

          // Nested groupingBy produces zone, then schema, then table, then node, then rows. A row
          // with a null zone, schema, table or node name makes groupingBy throw
          // NullPointerException, which fails the whole Mono.
          final Map<String, Map<String, Map<String, Map<String, List<LocalPartitionState>>>>> distribution = states
              .stream()
              .collect(Collectors.groupingBy(LocalPartitionState::getZoneName,
                  Collectors.groupingBy(LocalPartitionState::getSchemaName,
                      Collectors.groupingBy(LocalPartitionState::getTableName,
                          Collectors.groupingBy(LocalPartitionState::getNodeName)))));
          // Fetched once per poll and then scanned for every table entry, rather than looked up by
          // name once per table.
          final List<Table> tables = thinClient.tables().tables();

          // Zones and schemas each get up to 10 rails, all on the same parallelScheduler, so the
          // real concurrency is bounded by that scheduler.
          return Flux.fromIterable(distribution.entrySet())
              .parallel(10)
              .runOn(parallelScheduler)
              .flatMap(zoneEntry -> {
                String zoneName = zoneEntry.getKey();
                Map<String, Map<String, Map<String, List<LocalPartitionState>>>> schemasMap = zoneEntry.getValue();

                return Flux.fromIterable(schemasMap.entrySet())
                    .parallel(10)
                    .runOn(parallelScheduler)
                    .flatMap(schemaEntry -> {
                      String schemaName = schemaEntry.getKey();
                      Map<String, Map<String, List<LocalPartitionState>>> tablesMap = schemaEntry.getValue();

                      // Tables within a schema get up to 100 rails, since each may wait on a
                      // primary replica lookup.
                      return Flux.fromIterable(tablesMap.entrySet())
                          .parallel(100)
                          .runOn(parallelScheduler)
                          .flatMap(tableEntry -> {
                            String tableName = tableEntry.getKey();

                            // Each part is passed through quoteIfNeeded so that it is taken as the
                            // literal name from the REST response when compared with the client's
                            // qualified names.
                            Optional<Table> tbl = tables.stream()
                                .filter(table -> table.qualifiedName()
                                    .equals(QualifiedName.of(IgniteNameUtils.quoteIfNeeded(schemaName), IgniteNameUtils.quoteIfNeeded(tableName)))).findAny();
                            boolean isTable = tbl.isPresent();

                            // Zone-level states can include names that match no client table.
                            // These get an empty map, so none of their partitions is marked
                            // primary.
                            Mono<? extends Map<?, ?>> primaryReplicasMono = isTable ?
                                getPrimaryReplicas(tbl.get()) : Mono.just(Map.of());

                            return primaryReplicasMono
                                .publishOn(parallelScheduler)
                                .map(primaryReplicas -> {
                                  Map<String, List<LocalPartitionState>> nodesMap = tableEntry.getValue();

                                  List<NodeDataDistribution> nodes = nodesMap.entrySet().stream().map(nodeEntry -> {
                                    String nodeName = nodeEntry.getKey();
                                    List<LocalPartitionState> partitionStates = nodeEntry.getValue();

                                    // A state string that is not a LocalPartitionStatus constant
                                    // is replaced with the name of GlobalPartitionStatus.UNKNOWN.
                                    // A row counts as primary when the replica map's node name for
                                    // its partition id equals the row's node name. For example,
                                    // with primaryReplicas {3: "node1"}, partition 3 on node1 is
                                    // primary and partition 3 on node2 is not.
                                    List<LocalPartition> locPartitions = partitionStates.stream()
                                        .map(row -> new LocalPartition()
                                            .setPartitionId(row.getPartitionId())
                                            .setPartitionState(EnumUtils.isValidEnum(LocalPartitionStatus.class, row.getPartitionState()) ?
                                                row.getPartitionState() :
                                                GlobalPartitionStatus.UNKNOWN.name())
                                            .setPrimaryPartition(Objects.equals(primaryReplicas.get(row.getPartitionId()), row.getNodeName()))
                                            .setEstimatedRows(row.getEstimatedRows())
                                        )
                                        .collect(Collectors.toList());

                                    return new NodeDataDistribution().setNodeName(nodeName).setLocalPartitions(locPartitions);
                                  })
                                      .collect(Collectors.toList());

                                  return new TableDataDistribution().setTableName(tableName).setSchemaName(schemaName).setNodes(nodes);
                                });
                          });
                    })
                    .sequential()
                    // Tables of all schemas in the zone, in a stable order.
                    .sort(TableDataDistribution.COMPARATOR)
                    .collectList()
                    .map(zoneTables -> new ZoneDataDistribution().setZoneName(zoneName).setTables(zoneTables));
              });
        })
        .sort(ZoneDataDistribution.COMPARATOR)
        .collectList(),
        igniteClient -> Mono.fromRunnable(() -> ErrorUtils.closeQuietly(igniteClient))
            .subscribeOn(blockingScheduler))
        ;
  }

  /**
   * Maps each HashPartition key to its partition id and each primary node to its name. The future
   * is requested when this method is called, not when the Mono is subscribed. A wait over 5
   * seconds, a failed future, a key that is not a HashPartition, or a duplicate partition id in
   * toMap all end in an empty map, so one bad table only loses its primary flags.
   */
  private Mono<Map<Integer, String>> getPrimaryReplicas(Table table) {
    return Mono.fromFuture(table.partitionManager().primaryReplicasAsync())
        .subscribeOn(primaryReplicasScheduler)
        .publishOn(parallelScheduler)
        .timeout(Duration.ofSeconds(5))
        .map(map -> map.entrySet().stream().collect(
            Collectors.toMap(entry -> ((HashPartition) entry.getKey()).partitionId(),
                entry -> entry.getValue().name())
        ))
        .onErrorResume(e -> {
          // Restores the thread's interrupt flag that the exception cleared before the error is
          // swallowed.
          if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
          }
          return Mono.just(Map.of());
        });
  }

  @Override
  protected void processState(UUID connectionId, Collection<ZoneDataDistribution> distributions) {
    // Sends the sorted zone list to a destination derived from connectionId.
    wsClient.send(StompDestinationsUtils.buildClusterLocalPartitionStatesDest(connectionId), distributions);
  }

  @Override
  protected String monitorName() {
    return "localPartitionStatesMonitor";
  }

}
