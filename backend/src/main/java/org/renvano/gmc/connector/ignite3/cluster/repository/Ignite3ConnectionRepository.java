package org.renvano.gmc.connector.ignite3.cluster.repository;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.api.client.connector.ignite3.message.AttachedClustersResponse;
import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.connector.client.ws.ControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.cluster.dto.Ignite3Connection;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterInfoMonitor;
import org.renvano.gmc.dto.cluster.v2.Ignite3ClusterInfo;
import org.renvano.gmc.ignite3.eventlog.dto.EventlogConfiguration;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Repository;

/**
 * Represents an in-memory repository for Ignite3 connections.
 */
@Repository
@RequiredArgsConstructor
@Slf4j
public class Ignite3ConnectionRepository {
  private final ControlCenterWsClient wsClient;
  @Qualifier("clusterInfoMonitor")
  @Lazy
  private final ClusterInfoMonitor clusterInfoMonitor;

  private Map<UUID, Ignite3Connection> connections = new ConcurrentHashMap<>();

  public void subscribe() {
      wsClient.subscribeWithSession(
        StompDestinationPatterns.withTopicPrefix("/connector/gg9/cluster/list"),
        (headers, req) -> initConnections(((AttachedClustersResponse) req).clusters()),
        AttachedClustersResponse.class
      );
  }

  public synchronized void initConnections(List<Ignite3ClusterInfo> clusters) {
    Map<UUID, Ignite3Connection> collect = clusters.stream()
        .map((info) -> {
          try {
            URL restUrl = new URL(info.getRestUrl());
            return Ignite3Connection.builder()
              .id(info.getId())
              .clusterId(info.getClusterId())
              .clusterName(info.getTag())
              .host(restUrl.getHost())
              .protocol(restUrl.getProtocol())
              .port(restUrl.getPort())
              .clientAddresses(info.getClientAddresses())
              .clientTlsEnabled(info.getClientTlsEnabled())
              .username(info.getUsername())
              .basicAuthenticationToken(info.getBasicAuthenticationToken())
              .runningQueriesDuration(info.getRunningQueriesDuration())
              // The running queries duration set in Control Center applies to the event log configuration.
              .eventConfiguration(Objects.requireNonNullElseGet(info.getEventConfiguration(),
                  () -> EventlogConfiguration.builder().build()).toBuilder()
                  .runningQueriesDuration(info.getRunningQueriesDuration()).build())
              .build();
          } catch (Exception e) {
            log.error("Failed to process cluster [clusterId={}, url={}].", info.getId(), info.getRestUrl(), e);
            return null;
          }
        })
        .filter(Objects::nonNull)
        .collect(Collectors.toMap(Ignite3Connection::getId, Function.identity()));

    Set<UUID> outdatedConnections = connections.keySet();
    connections = new ConcurrentHashMap<>(collect);
    outdatedConnections.removeAll(connections.keySet());
    outdatedConnections.forEach(clusterInfoMonitor::evictMonitorState);
  }

  public synchronized Collection<Ignite3Connection> clearConnections() {
    Collection<Ignite3Connection> outdatedConnections = connections.values();
    connections = new ConcurrentHashMap<>();
    return outdatedConnections;
  }
  public List<Ignite3Connection> findAll() {
    return connections.values().stream().toList();
  }
  /**
   * Returns a {@code boolean} value indicating whether connections exists with the given URL or not.
   *
   * @param connectionUrl Connection URL.
   * @return {@code true} if connection exists else {@code false}.
   */
  public boolean existsByUrl(URL connectionUrl) {
    return findByHostAndPort(connectionUrl.getHost(), connectionUrl.getPort()).isPresent();
  }

  /**
   * Returns an {@code Optional} of Ignite 3 connection with the given host and port.
   *
   * @param host Connection URL's host.
   * @param port Connection URL's port.
   * @return {@code Optional} of connection if exists else {@code Optional.empty()}.
   */
  public Optional<Ignite3Connection> findByHostAndPort(String host, int port) {
    return connections.values()
       .stream()
       .filter(con -> con.getHost().equals(host) && con.getPort() == port)
       .findFirst();
  }

  /**
   * Returns an {@code Optional} of Ignite 3 connection with the given cluster ID or connection ID.
   *
   * @param clusterId Cluster ID.
   * @param id Connection ID.
   * @return {@code Optional} of connection if exists else {@code Optional.empty()}.
   */
  public Optional<Ignite3Connection> findByClusterIdOrId(UUID clusterId, UUID id) {
    return connections.values()
        .stream()
        .filter(con -> (clusterId != null && clusterId.equals(con.getClusterId())) ||
            (id != null && id.equals(con.getId())))
        .findFirst();
  }

  /**
   * Returns an {@code Optional} of connection with the given cluster ID or connection ID.
   *
   * @param clusterIdOrConnectionId Cluster ID or connection ID.
   * @return {@code Optional} of connection if exists else {@code Optional.empty()}.
   */
  public Optional<Ignite3Connection> findByClusterIdOrId(UUID clusterIdOrConnectionId) {
    return findByClusterIdOrId(clusterIdOrConnectionId, clusterIdOrConnectionId);
  }

  /**
   * Returns an {@code Optional} of Ignite 3 connection with the given connection ID.
   *
   * @param id Connection ID.
   * @return {@code Optional} of connection if exists else {@code Optional.empty()}.
   */
  public Optional<Ignite3Connection> findById(UUID id) {
    return Optional.ofNullable(connections.get(id));
  }

  /**
   * Update connection props.
   *
   * @param id Connection ID.
   * @param updateFunc update function.
   */
  public void update(UUID id, Function<Ignite3Connection, Ignite3Connection> updateFunc) {
    if (connections.computeIfPresent(id, (key, val) -> updateFunc.apply(val)) == null)
      throw new IllegalArgumentException("Connection id not found: " + id);
  }

  /**
   *  Adds or updates connection in in-memory storage.
   *
   * @param id Connection ID.
   * @param con Connection.
   * @return Previous value.
   */
  public Ignite3Connection save(UUID id, Ignite3Connection con) {
    return connections.put(id, con);
  }
}
