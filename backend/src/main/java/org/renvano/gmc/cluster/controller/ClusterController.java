package org.renvano.gmc.cluster.controller;

import jakarta.validation.Valid;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.annotation.IsPersonalCluster;
import org.renvano.gmc.cluster.dto.NameType;
import org.renvano.gmc.cluster.service.ShareLookup;
import org.renvano.gmc.connector.ignite3.cluster.dto.ClusterConnectionInfo;
import org.renvano.gmc.connector.service.ConnectorService;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.Base64Token;
import org.renvano.gmc.dto.ClusterSecuritySessions;
import org.renvano.gmc.dto.NodeConfiguration;
import org.renvano.gmc.dto.OidcSession;
import org.renvano.gmc.dto.cluster.v2.ClusterInfo;
import org.renvano.gmc.dto.cluster.v2.Ignite2ClusterInfo;
import org.renvano.gmc.dto.cluster.v2.Ignite3ClusterInfo;
import org.renvano.gmc.dto.dr.DrSenderRemoteConnection;
import org.renvano.gmc.dto.gg9.table.GlobalPartitionStates;
import org.renvano.gmc.dto.gg9.table.TableInfo;
import org.renvano.gmc.dto.gg9.table.Zone;
import org.renvano.gmc.dto.gg9.table.ZoneDataDistribution;
import org.renvano.gmc.dto.gg9.topology.GG9TopologySnapshot;
import org.renvano.gmc.dto.health.report.HealthReportResponse;
import org.renvano.gmc.dto.team.BatchOperationResponse;
import org.renvano.gmc.dto.team.BatchOperationResponse.FailedOperationResponse;
import org.renvano.gmc.dto.team.TeamMembersRequest;
import org.renvano.gmc.dto.topology.TopologySnapshot;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.service.ClusterTopologyService;
import org.renvano.gmc.service.TeamService;
import org.renvano.gmc.services.ConnectionTokenService;
import org.renvano.gmc.services.gg9.TableService;
import org.renvano.gmc.services.health.report.HealthReportService;
import org.renvano.gmc.utils.CollectionUtils;
import org.renvano.gmc.web.mapper.ClusterInfoMapper;
import org.renvano.gmc.web.mapper.HealthReportMapper;
import org.renvano.gmc.web.model.TokenInfoResponse;
import org.renvano.gmc.web.model.cluster.ClusterInfoResponse;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.annotation.SubscribeMapping;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import static java.util.Objects.nonNull;
import static java.util.Objects.requireNonNullElse;
import static org.renvano.gmc.common.StompDestinationPatterns.withTopicPrefix;
import static org.renvano.gmc.event.ActivityEventType.ACCOUNT_CLUSTERS_CHANGED;
import static org.renvano.gmc.utils.ExceptionUtils.errorMessage;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Handles interactions with clusters on the user-interface and on the side of the data agents.
 *
 * Public HTTP interactions are:
 * <pre>
 *   GET /clusters/{base64Token} -- get cluster connection info by token
 *   PUT /clusters/{base64Token} -- bind cluster to the account
 *   POST /clusters/{clusterId}/share -- share cluster with teams and members
 *   DELETE /clusters/{clusterId}/teams/{teamId} -- revoke cluster from team
 *   GET /clusters/{clusterId}/health/reports -- get health reports of cluster
 * </pre>
 *
 * Web Socket interactions:
 * <pre>
 *   SUBSCRIBE /topic/cluster/list -- subscribe for all available clusters for the current account
 *   SEND /agent/cluster/{clusterId} -- send ignite cluster parameters from agent to server
 *   SUBSCRIBE /agent/cluster/{clusterId}/token -- get new token for agent to account
 *   SUBSCRIBE /agent/accounts/{clusterId}/attached -- subscribe is cluster attached
 * </pre>
 *
 */
@RestController
@Validated
@RequestMapping(path = "/api/v1/clusters")
@RequiredArgsConstructor
public class ClusterController {
  /** Cluster management business logic. */
  private final ClusterService clusterService;

  /** Connector management business logic. */
  private final ConnectorService connectorService;

  /** Cluster topology service. */
  private final ClusterTopologyService clusterTopologyService;

  /** Team membership and administration business logic. */
  private final TeamService teamService;

  /** Share access control business logic. */
  private final ShareLookup shareLookup;

  /** Mapper for {@link ClusterInfo} related DTOs. */
  private final ClusterInfoMapper clusterInfoMapper;

  /** Pushes cluster lists to users. */
  private final SimpMessagingTemplate messagingTemplate;

    /** Cluster connection sessions holder. */
  private final ClusterSecuritySessions clusterSessions;

  /** OAuth session manager. */
  private final OidcSession oidcSession;

  /** Service for managing connection tokens, corresponding to existing clusters. */
  private final ConnectionTokenService connectionTokenService;

  /** Service for generating cluster health reports. */
  private final HealthReportService healthReportService;

  /** Mapper for health report objects. */
  private final HealthReportMapper healthReportMapper;

  /** GG 9.X tables, zones and partition states. */
  private final TableService tableService;

  /**
   * Subscribe for clusters: sends to subscriber list of clusters for current account.
   *
   * @param account Authentication object, which contains account information.
   * @return Collection of clusters, describing accounts ignite clusters.
   */
  @SubscribeMapping("/topic/cluster/list")
  public Collection<ClusterInfoResponse> list(Authentication account) {
    Account a = (Account)account.getPrincipal();

    return CollectionUtils.mapToList(clusterService.list(a.getId()), clusterInfoMapper::map);
  }

  /**
   * Pushes the new list of clusters to the account whose clusters changed.
   *
   * @param evt Event with the account ID.
   */
  @EventListener
  public void sendClustersToUser(Event<?> evt) {
    if (evt.getType() == ACCOUNT_CLUSTERS_CHANGED) {
      UUID accId = (UUID)evt.getSource();

      messagingTemplate.convertAndSendToUser(accId.toString(), withTopicPrefix("/cluster/list"),
          CollectionUtils.mapToList(clusterService.list(accId), clusterInfoMapper::map));
    }
  }

  /**
   * Saves cluster details related to Ignite 2 agent-driven cluster.
   *
   * @param cluster Ignite cluster.
   */
  @MessageMapping("/agent/cluster/{clusterId}")
  public void save(@Valid Ignite2ClusterInfo cluster) {
    clusterService.save(cluster);
  }

  /**
   * Saves cluster details related to GG 9.X connector-driven cluster.
   *
   * @param cluster cluster info.
   */
  @MessageMapping("/connector/cluster/gg9/info/{clusterId}")
  public void saveGG9(Ignite3ClusterInfo cluster) {
    clusterService.save(cluster);
  }

  /**
   * Updates cluster connection state related to GG 9.X connector-driven cluster.
   *
   * @param accessor STOMP message accessor.
   * @param connectionInfo connection details.
   */
  @MessageMapping("/connector/cluster/gg9/connection/{clusterId}")
  public void updateGG9ConnectionState(SimpMessageHeaderAccessor accessor, ClusterConnectionInfo connectionInfo) {
    Optional<Ignite3ClusterInfo> prevInfo = clusterService.updateGG9ClusterInfo(accessor.getSessionId(), connectionInfo);
    clusterTopologyService.updateGG9TopologyState(connectionInfo, prevInfo);
  }

  /**
   * Saves the first of the received node configurations.
   *
   * @param clusterId cluster id
   * @param nodeConfigs node configuration change events
   */
  @MessageMapping("/agent/cluster/node-config/{clusterId}")
  public void saveNodeConfiguration(
      @DestinationVariable("clusterId") UUID clusterId,
      List<NodeConfiguration> nodeConfigs) {
    NodeConfiguration config = F.first(nodeConfigs);
    clusterService.saveNodeConfiguration(clusterId, config);
  }

  /**
   * @param hashedConsistentId Hashed node consistent ID.
   * @param clusterId cluster id
   * @return JSON configuration.
   */
  @SubscribeMapping("/cluster/node-config/{clusterId}/{hashedConsistentId}")
  public String getNodeConfigurations(
    @DestinationVariable("hashedConsistentId") String hashedConsistentId,
    @DestinationVariable("clusterId") UUID clusterId) {
    NodeConfiguration config = clusterService.getNodeConfiguration(hashedConsistentId, clusterId);
    return config != null ? config.getJson() : null;
  }

  /**
   * @param clusterId cluster id
   * @param remoteConnections remote connection reports
   */
  @MessageMapping("/agent/cluster/{clusterId}/dr/sender/remote-connections")
  public void saveSenderRemoteConnections(
      @DestinationVariable("clusterId") UUID clusterId,
      List<DrSenderRemoteConnection> remoteConnections) {
    clusterService.saveSenderRemoteConnection(clusterId, F.first(remoteConnections));
  }

  /**
   * @param clusterId cluster id
   * @return Sender remote connections.
   */
  @SubscribeMapping("/cluster/{clusterId}/dr/sender/remote-connections")
  public List<DrSenderRemoteConnection> getNodeConfigurations(
      @DestinationVariable("clusterId") UUID clusterId) {
    return clusterService.getSenderRemoteConnection(clusterId);
  }

  /**
   * Store cluster topology.
   *
   * @param clusterId cluster id.
   * @param topology topology data.
   */
  @MessageMapping("/agent/cluster/topology/{clusterId}")
  @SendTo("/topic/cluster/topology/{clusterId}")
  public TopologySnapshot saveClusterTopology(@DestinationVariable("clusterId") UUID clusterId, TopologySnapshot topology) {
    return clusterTopologyService.saveClusterTopology(clusterId, topology);
  }

  /**
   * Return topology for specified cluster.
   *
   * @param clusterId Cluster id.
   * @return Topology.
   */
  @SubscribeMapping("/cluster/topology/{clusterId}")
  public TopologySnapshot getClusterTopology(@DestinationVariable("clusterId") UUID clusterId) {
    return clusterTopologyService.getClusterTopology(clusterId);
  }

  /**
   * Store cluster topology.
   *
   * @param clusterId cluster id.
   * @param topology topology data.
   */
  @MessageMapping("/connector/cluster/gg9/topology/{clusterId}")
  @SendTo("/topic/cluster/gg9/topology/{clusterId}")
  public GG9TopologySnapshot saveClusterTopology(
      SimpMessageHeaderAccessor accessor,
      @DestinationVariable("clusterId") UUID clusterId, GG9TopologySnapshot topology) {
    return clusterTopologyService.saveClusterTopology(accessor.getSessionId(), clusterId, topology);
  }

  /**
   * Saves the global partition states the connector reads from a GG 9.X cluster.
   *
   * @param clusterId Cluster id.
   * @param states Global partition states.
   * @return Saved states, broadcast to the subscribers of the cluster.
   */
  @MessageMapping("/connector/cluster/gg9/global/partition/states/{clusterId}")
  @SendTo("/topic/cluster/gg9/global/partition/states/{clusterId}")
  public GlobalPartitionStates saveGlobalPartitionStates(@DestinationVariable("clusterId") UUID clusterId,
      GlobalPartitionStates states) {
    return tableService.saveGlobalPartitionStates(clusterId, states);
  }

  /**
   * Saves the local partition states (data distribution by zone) the connector reads from a GG 9.X cluster.
   *
   * @param clusterId Cluster id.
   * @param states Data distribution by zone.
   * @return Saved states, broadcast to the subscribers of the cluster.
   */
  @MessageMapping("/connector/cluster/gg9/local/partition/states/{clusterId}")
  @SendTo("/topic/cluster/gg9/local/partition/states/{clusterId}")
  public Collection<ZoneDataDistribution> saveLocalPartitionStates(@DestinationVariable("clusterId") UUID clusterId,
      @Payload(required = false) List<ZoneDataDistribution> states) {
    return tableService.saveZoneDataDistributions(clusterId, requireNonNullElse(states, List.of()));
  }

  /**
   * Saves the distribution zones of a GG 9.X cluster.
   *
   * @param clusterId Cluster id.
   * @param zones Zones.
   * @return Saved zones, broadcast to the subscribers of the cluster.
   */
  @MessageMapping("/connector/cluster/gg9/zones/{clusterId}")
  @SendTo("/topic/cluster/gg9/zones/{clusterId}")
  public List<Zone> saveZones(@DestinationVariable("clusterId") UUID clusterId,
      @Payload(required = false) List<Zone> zones) {
    return tableService.saveZones(clusterId, requireNonNullElse(zones, List.of()));
  }

  /**
   * Saves the tables of a GG 9.X cluster.
   *
   * @param clusterId Cluster id.
   * @param tables Tables.
   * @return Saved tables, broadcast to the subscribers of the cluster.
   */
  @MessageMapping("/connector/cluster/gg9/tables/{clusterId}")
  @SendTo("/topic/cluster/gg9/tables/{clusterId}")
  public List<TableInfo> saveTableInfos(@DestinationVariable("clusterId") UUID clusterId,
      @Payload(required = false) List<TableInfo> tables) {
    return tableService.saveTableInfos(clusterId, requireNonNullElse(tables, List.of()));
  }

  /**
   * Return topology for specified cluster.
   *
   * @param clusterId Cluster id.
   * @return Topology.
   */
  @SubscribeMapping("/cluster/gg9/topology/{clusterId}")
  public GG9TopologySnapshot getClusterGG9Topology(@DestinationVariable("clusterId") UUID clusterId) {
    return clusterTopologyService.getClusterGG9Topology(clusterId);
  }

  /**
   * Returns cluster info, related to the token user provided.
   * This endpoint might also return identifier for cluster if provided token relates to already attached cluster.
   * @param account token granted user.
   * @param credentials optional security token header.
   * @param base64Token encoded connection token.
   * @return Token info.
   */
  @GetMapping("/{base64Token}")
  public TokenInfoResponse getAccountCluster(
      @AuthenticationPrincipal Account account,
      @RequestHeader(value = "X-SECURITY-TOKEN", required = false) String credentials,
      @PathVariable("base64Token") Base64Token base64Token) {

    ClusterInfo clusterInfo = connectionTokenService.getAttachClusterInfo(base64Token.getToken(), credentials);
    clusterService.checkAccountIsClusterOwner(account.getId(), clusterInfo.getId());
    
    if (clusterInfo instanceof Ignite3ClusterInfo && 
        (((Ignite3ClusterInfo)clusterInfo).getClusterId() != null && 
        clusterService.isClusterAttached(((Ignite3ClusterInfo)clusterInfo).getClusterId()))) {

      Ignite3ClusterInfo ignite3ClusterInfo = (Ignite3ClusterInfo)clusterInfo;
      clusterService.checkAccountIsClusterOwner(account.getId(), ignite3ClusterInfo.getClusterId());

      return clusterInfoMapper.mapToTokenInfoResponse(clusterInfo.setId(ignite3ClusterInfo.getClusterId()));
    }
    
    return clusterInfoMapper.mapToTokenInfoResponse(clusterInfo);
  }

  /**
   * Get new token for this cluster.
   *
   * @param clusterId Cluster id.
   * @return New token for specified cluster.
   */
  @SubscribeMapping("/agent/cluster/{clusterId}/token")
  public String getClusterToken(@DestinationVariable("clusterId") UUID clusterId) {
    return connectionTokenService.generateToken(clusterId);
  }

  /**
   * Subscribe from is cluster attached to account.
   *
   * @param clusterId Cluster id.
   * @return "true" if cluster attached, otherwise "false".
   */
  @SubscribeMapping("/agent/accounts/{clusterId}/attached")
  public String isClusterAttached(@DestinationVariable("clusterId") UUID clusterId) {
    return String.valueOf(clusterService.isClusterAttached(clusterId));
  }

  /**
   * Shares this cluster with specified teams and members.
   *
   * @param account current account processing this operation.
   * @param clusterId currently processing cluster.
   * @param request a new team or users for sharing access.
   * @return report about completed operations.
   */
  @IsPersonalCluster
  @PostMapping(path = "/{clusterId}/share", consumes = APPLICATION_JSON_VALUE)
  public BatchOperationResponse share(
      @AuthenticationPrincipal Account account,
      @PathVariable("clusterId") UUID clusterId,
      @Valid @RequestBody TeamMembersRequest request
  ) {
    return Flux.fromIterable(request.getNames())
        .map(n -> shareLookup.findByName(account.getId(), n))
        .filter(entry -> nonNull(entry.getId()))
        .flatMap(entry -> Mono.just(entry).flatMap(pair -> {
          if (pair.getType() == NameType.TEAM)
            clusterService.shareClusterWithTeam(clusterId, pair.getId(), account);
          else
            teamService.addMemberToTeam(clusterId, pair.getId(), account);
          return Mono.<FailedOperationResponse>empty();
        }).onErrorResume(e -> Mono.just(
            new FailedOperationResponse()
                .setId(entry.getName())
                .setReason(errorMessage(e)))
        ))
        .collectList()
        .map(failed -> new BatchOperationResponse().setFailed(failed))
        .block();
  }

  /**
   * Bind account with account cluster, by token account gets access to account cluster.
   *
   * @param account Authentication object, which contains account information.
   * @param credentials optional security token header.
   * @param base64Token encoded connection token.
   * @return Information about attached cluster.
   */
  @PutMapping("/{base64Token}")
  public ClusterInfoResponse attachCluster(
      @AuthenticationPrincipal Account account,
      @RequestHeader(value = "X-SECURITY-TOKEN", required = false) String credentials,
      @PathVariable("base64Token") Base64Token base64Token) {
    ClusterInfo clusterInfo = connectionTokenService.useTokenToGetCluster(base64Token.getToken(), credentials);
    clusterService.attachToPersonalTeam(account, clusterInfo.getId());

    if (clusterInfo instanceof Ignite3ClusterInfo) {
      Ignite3ClusterInfo ignite3Info = (Ignite3ClusterInfo)clusterInfo;
      connectorService.sendClusterListToConnectorByConnectorId(ignite3Info.getConnectorId());
    }

    return clusterInfoMapper.map(clusterInfo);
  }

  /**
   * Revokes cluster from the team.
   *
   * @param account User's detail client object.
   * @param clusterId Cluster id to revoke.
   * @param teamId Team id.
   */
  @DeleteMapping("/{clusterId}/teams/{teamId}")
  @PreAuthorize("hasAuthority(#teamId, 'OWNER')||isPersonalCluster(#clusterId)")
  public void revokeCluster(
      @AuthenticationPrincipal Account account,
      @PathVariable UUID clusterId,
      @PathVariable UUID teamId
  ) {
    clusterService.revokeFromTeam(teamId, clusterId, account);
    // If cluster is no longer attached for the account, revoke all sessions related to cluster.
    if (!clusterService.isClusterAttached(account.getId(), clusterId)) {
      clusterSessions.remove(clusterId);
      oidcSession.forgetAccessTokenUsage(clusterId);

      // Now cluster info is not needed in GG 9.x connectors for currently processing account.
      if (clusterService.findClusterInfo(clusterId) instanceof Ignite3ClusterInfo ignite3Info) {
        connectorService.sendClusterListToConnectorByConnectorId(ignite3Info.getConnectorId());
      }
    }
  }

  /**
   * Returns the last reports result for a given cluster.
   *
   * @param clusterId is of the cluster to get the report.
   */
  @GetMapping("/{clusterId}/health/reports")
  public List<HealthReportResponse> getHealthReport(@PathVariable UUID clusterId) {
    return healthReportService.generateReport(clusterId).stream()
        .map(healthReportMapper::map).collect(Collectors.toList());
  }
}
