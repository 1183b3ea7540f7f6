/*
 * Keeps an in-memory registry of Ignite 3 cluster connections keyed by connection id, filled from
 * the cluster list that Control Center pushes over the WebSocket. subscribe registers the handler,
 * and each pushed list replaces the whole map through initConnections. Lookups read or scan
 * whichever map is current. The map reference is swapped rather than cleared, so a caller keeps
 * iterating the map it already got; initConnections and clearConnections are synchronized against
 * each other, while lookups, update and save are not.
 */
package org.renvano.gmc.connector.ignite3.repository;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.api.client.connector.ignite3.message.AttachedClustersResponse;
import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.connector.ignite3.domain.Ignite3Connection;
import org.renvano.gmc.connector.ignite3.service.monitor.impl.ClusterInfoMonitor;
import org.renvano.gmc.connector.ignite3.transport.ControlCenterWsClient;
import org.renvano.gmc.dto.cluster.v2.Ignite3ClusterInfo;
import org.renvano.gmc.messages.GmcMessageSource;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
@Slf4j
public class Ignite3ConnectionRepository {
    private final ControlCenterWsClient wsClient;

    @Qualifier("clusterInfoMonitor")
    @Lazy
    private final ClusterInfoMonitor clusterInfoMonitor;

    /**
     * Not final because initConnections and clearConnections point it at a fresh
     * ConcurrentHashMap.
     */
    private Map<UUID, Ignite3Connection> connections = new ConcurrentHashMap<>();

    public void subscribe() {
        // Every message on the cluster-list topic is cast to AttachedClustersResponse and replaces
        // the registry with its clusters.
        wsClient.subscribeWithSession(StompDestinationPatterns.withTopicPrefix("/connector/gg9/cluster/list"),
            (headers, req) -> initConnections(((AttachedClustersResponse) req).clusters()),
            AttachedClustersResponse.class);
    }

    public synchronized void initConnections(List<Ignite3ClusterInfo> clusters) {
        // Duplicate connection ids in the list make Collectors.toMap throw IllegalStateException
        // before the assignment, so the old map stays in place.
        Map<UUID, Ignite3Connection> collect = clusters.stream()
            .map(info -> {
                try {
                    // Host, protocol and port come from the REST URL; a URL with no explicit port
                    // gives -1 from getPort.
                    var restUrl = new URL(info.getRestUrl());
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
                        .build();
                }
                catch (Exception e) {
                    // A cluster whose URL is malformed or whose build fails is logged and left
                    // out, instead of aborting the whole list.
                    log.error("Failed to process cluster [clusterId={}, url={}].", info.getId(), info.getRestUrl(), e);
                    return null;
                }
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toMap(Ignite3Connection::getId, Function.identity()));

        // Connections missing from the new list are dropped here without being closed.
        connections = new ConcurrentHashMap<>(collect);

        // Calls evictMonitorState for each id in the new map, not for ids that were dropped.
        connections.keySet().forEach(clusterInfoMonitor::evictMonitorState);
    }

    public synchronized Collection<Ignite3Connection> clearConnections() {
        // values() is a view of the old map; once the field points at a new map, the returned
        // collection keeps the old entries and is unaffected by later saves.
        var outdatedConnections = connections.values();

        connections = new ConcurrentHashMap<>();

        return outdatedConnections;
    }

    public List<Ignite3Connection> findAll() {
        // Copies the values into an immutable list, a snapshot of the current map.
        return connections.values().stream().toList();
    }

    public boolean existsByUrl(URL connectionUrl) {
        return findByHostAndPort(connectionUrl.getHost(), connectionUrl.getPort()).isPresent();
    }

    /**
     * Linear scan; when several connections share a host and port, the first in the map's
     * unordered iteration wins.
     */
    public Optional<Ignite3Connection> findByHostAndPort(String host, int port) {
        return connections.values().stream()
            .filter(con -> con.getHost().equals(host) && con.getPort() == port)
            .findFirst();
    }

    public Optional<Ignite3Connection> findByClusterIdOrId(UUID clusterId, UUID id) {
        // A connection matches if its cluster id equals clusterId or its own id equals id; a null
        // argument matches nothing.
        return connections.values().stream()
            .filter(con -> (clusterId != null && clusterId.equals(con.getClusterId()))
                || (id != null && id.equals(con.getId())))
            .findFirst();
    }

    public Optional<Ignite3Connection> findByClusterIdOrId(UUID clusterIdOrConnectionId) {
        // One UUID is passed as both, so either a cluster id or a connection id finds the
        // connection.
        return findByClusterIdOrId(clusterIdOrConnectionId, clusterIdOrConnectionId);
    }

    public UUID getConnectionId(UUID clusterId) {
        // Throws IllegalArgumentException with a localized message when neither id matches.
        return findByClusterIdOrId(clusterId, clusterId)
            .map(Ignite3Connection::getId)
            .orElseThrow(() -> new IllegalArgumentException(GmcMessageSource.message("err.connection-id-not-found-by-cluster-id", clusterId)));
    }

    public Optional<Ignite3Connection> findById(UUID id) {
        return Optional.ofNullable(connections.get(id));
    }

    public void update(UUID id, Function<Ignite3Connection, Ignite3Connection> updateFunc) {
        // computeIfPresent returns null both when the id is absent and when updateFunc returns
        // null; in the second case the entry is removed and the exception is still thrown.
        if (connections.computeIfPresent(id, (key, val) -> updateFunc.apply(val)) == null) {
            throw new IllegalArgumentException("Connection id not found: " + id);
        }
    }

    public Ignite3Connection save(UUID id, Ignite3Connection con) {
        // Inserts or replaces, returning the previous connection for the id, or null when there
        // was none.
        return connections.put(id, con);
    }
}
