package org.renvano.gmc.connector;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.renvano.gmc.AbstractAppTest;
import org.renvano.gmc.ai3.deployment.service.CodeDeploymentService;
import org.renvano.gmc.api.client.connector.ignite3.message.Artifact;
import org.renvano.gmc.api.client.connector.ignite3.message.DeployUnitVersionRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.PartitionRestartRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.SnapshotCreateRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.SqlQueryRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.UpdateMonitoringConfigurationRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.UserCreateRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.UserResponse;
import org.renvano.gmc.connector.ignite3.cluster.repository.Ignite3ConnectionRepository;
import org.renvano.gmc.connector.service.ConnectorService;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.cluster.ClusterEdition;
import org.renvano.gmc.dto.cluster.v2.Ignite3ClusterInfo;
import org.renvano.gmc.service.AccountDetailsService;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.services.gg9.TableService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Ignite 3 / GridGain 9 jobs through the embedded connector, against the Ignite 3 node (REST 10300) and the
 * GridGain 9 stand-in (10301). Ordered: the cluster is attached by token and detached, then attached as the
 * token attach would for the other jobs. Unlicensed, the quota-gated backend routes refuse (shown once); the jobs
 * begin behind that gate, at the backend's {@link ConnectorService}, which goes on through the STOMP action request
 * and the embedded connector to the cluster.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Ignite3ConnectorTest extends AbstractAppTest {
    /** Ignite 3 node REST. */
    private static final String NODE = "http://127.0.0.1:10300";

    /** GridGain 9 REST stand-in. */
    private static final String GG9 = "http://127.0.0.1:10301";

    /** Cluster credentials as the browser sends them ({@code X-SECURITY-TOKEN}). */
    private static final String CREDS = b64("ignite:ignite");

    /** Basic credentials of the cluster. */
    private static final String BASIC = "Basic " + CREDS;

    /** HTTP client. */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /** Clusters. */
    @Autowired
    private ClusterService clusterSrvc;

    /** The backend's way to the connector, past the licence gate of the routes. */
    @Autowired
    private ConnectorService connectorSrvc;

    /** Accounts. */
    @Autowired
    private AccountDetailsService accSrvc;

    /** Connections the embedded connector holds. */
    @Autowired
    private Ignite3ConnectionRepository connections;

    /** Tables, zones, partition states. */
    @Autowired
    private TableService tableSrvc;

    /** Deployment units. */
    @Autowired
    private CodeDeploymentService deploymentSrvc;

    /** What the broker sends to subscribers. */
    @Autowired
    @Qualifier("brokerChannel")
    private SubscribableChannel brokerChannel;

    /** The cluster sessions of {@link ConnectorService} live in the browser's HTTP session: one per test. */
    @BeforeEach
    void browserSession() {
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
    }

    /** Ends the test's browser session. */
    @AfterEach
    void noBrowserSession() {
        RequestContextHolder.resetRequestAttributes();
    }

    /**
     * A token attaches the cluster through the embedded connector, which then reports its state; a route
     * that is not quota-gated goes the whole way; the connector's own routes stay closed over HTTP; detach.
     */
    @Test
    @Order(1)
    void attachByTokenAndDetach() throws Exception {
        Browser b = signIn(ADMIN, PWD);
        UUID id = clusterId();

        // A stored work directory may hold the cluster from an earlier run.
        if (clusterSrvc.isClusterAttached(id))
            clusterSrvc.cleanupByCluster(id, admin());

        HttpResponse<String> res = b.send("PUT", "/api/v1/clusters/" + token(NODE), null, null);

        assertThat(res.statusCode()).as(res.body()).isEqualTo(200);
        assertThat(res.body()).contains(id.toString(), "APACHE_IGNITE_3", "Embedded Connector");

        // The connector gets the cluster list and reports the zones of the cluster.
        waitFor(() -> !tableSrvc.getZones(id).isEmpty());

        assertThat(b.send("GET", "/api/v1/ignite3/cluster/" + id + "/nodes/physical", null, null).body()).contains("node1");
        assertThat(HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/gateway/ignite3/api/v1/cluster/" +
            id + "/configuration")).header("X-SECURITY-HEADER", BASIC).build(), HttpResponse.BodyHandlers.ofString())
            .statusCode()).isIn(401, 403);

        UUID accId = admin().getId();

        assertThat(b.send("DELETE", "/api/v1/clusters/" + id + "/teams/" + accId, null, null).statusCode()).isEqualTo(200);
        assertThat(clusterSrvc.isClusterAttached(accId, id)).isFalse();
    }

    /** A GridGain 9 cluster whose licence cannot be read is refused at the preview. */
    @Test
    @Order(2)
    void gg9WithoutLicenceRefused() {
        HttpResponse<String> res = signIn(ADMIN, PWD).send("GET", "/api/v1/clusters/" + token(GG9), null, null);

        assertThat(res.statusCode()).isGreaterThanOrEqualTo(400);
        assertThat(res.body()).contains("Can't get cluster license information.");
    }

    /** Unlicensed, the quota-gated route refuses; behind the gate the configuration comes from the cluster. */
    @Test
    @Order(3)
    void configurationGatedThenThroughConnector() throws Exception {
        UUID id = attach(GG9);

        HttpResponse<String> res = signIn(ADMIN, PWD).send("GET", "/api/v1/ignite3/cluster/" + id + "/configuration", null, null);

        assertThat(res.statusCode()).isEqualTo(500);
        assertThat(res.body()).contains("license violated");
        assertThat(connectorSrvc.getConfiguration(id, CREDS).block()).contains("\"ignite\"");
    }

    /** SQL through the connector: the rows of a query, and the node's own error for an unknown table. */
    @Test
    @Order(4)
    void sqlThroughConnector() throws Exception {
        UUID id = attach(NODE);

        assertThat(sql(id, "SELECT 42 AS ANSWER")).contains("ANSWER", "42");
        assertThat(sql(id, "SELECT * FROM NO_SUCH_TABLE")).contains("IGN-SQL-4", "Object 'NO_SUCH_TABLE' not found");
    }

    /**
     * A snapshot created and deleted through the connector (its operations reach no store while unlicensed).
     * Begins behind the GridGain 9 cluster's licence check at attach: the cluster is stored as the attach would.
     */
    @Test
    @Order(5)
    void snapshotThroughConnector() throws Exception {
        UUID id = attach(GG9);
        UUID opId = connectorSrvc.createSnapshot(id, new SnapshotCreateRequest("FULL", List.of(), null), CREDS).block()
            .snapshotId();

        // The creation answers its operation; the cluster's operation names the snapshot.
        String ops = HTTP.send(HttpRequest.newBuilder(URI.create(GG9 + "/management/v1/snapshot/operations"))
            .header("Authorization", BASIC).build(), HttpResponse.BodyHandlers.ofString()).body();
        String snapshotId = null;

        for (var op : new ObjectMapper().readTree(ops)) {
            if (opId.toString().equals(op.path("operationId").asText()))
                snapshotId = op.path("targetSnapshotId").asText();
        }

        assertThat(snapshotId).isNotNull();
        assertThat(connectorSrvc.deleteSnapshot(id, UUID.fromString(snapshotId), CREDS).block()).isNotNull();
    }

    /**
     * Cluster users created, listed and deleted through the connector. Begins behind the GridGain 9 cluster's
     * licence check at attach: the cluster is stored as the attach would.
     */
    @Test
    @Order(6)
    void usersThroughConnector() throws Exception {
        UUID id = attach(GG9);
        String login = "u" + UUID.randomUUID().toString().substring(0, 6);

        connectorSrvc.createUser(id, new UserCreateRequest(login, "Secret1!", List.of("system")), CREDS).block();
        assertThat(connectorSrvc.getUserList(id, CREDS).block().users()).contains(new UserResponse(login));

        connectorSrvc.deleteUser(id, login, CREDS).block();
        assertThat(connectorSrvc.getUserList(id, CREDS).block().users()).doesNotContain(new UserResponse(login));
    }

    /** Partitions of a table restarted through the connector (Apache Ignite 3 cluster). */
    @Test
    @Order(7)
    void partitionRestartThroughConnector() throws Exception {
        UUID id = attach(NODE);

        connectorSrvc.executeSql(id, UUID.randomUUID(),
            new SqlQueryRequest("CREATE TABLE IF NOT EXISTS CONN_T(ID INT PRIMARY KEY, V VARCHAR)", 10), CREDS).block();
        waitFor(() -> tableSrvc.getTableInfos(id).stream().anyMatch(t -> "CONN_T".equals(t.getTableName())));

        connectorSrvc.restartPartition(id,
            new PartitionRestartRequest("Default", "PUBLIC.CONN_T", List.of(0), List.of("node1")), CREDS).block();
    }

    /** A unit deployed through the connector from an external link; the program learns it from the connector's monitor. */
    @Test
    @Order(8)
    void deployUnitThroughConnector() throws Exception {
        UUID id = attach(NODE);
        String unit = "unit" + UUID.randomUUID().toString().substring(0, 6);
        Artifact link = new Artifact().setType("EXTERNAL_LINK").setCoordinate("http://localhost:" + port + "/actuator/health");

        connectorSrvc.deployUnit(id, CREDS, new DeployUnitVersionRequest(unit, "1.0.0", List.of(link), "MAJORITY", null))
            .block();

        waitFor(() -> deploymentSrvc.deploymentUnits(id).stream().anyMatch(u -> unit.equals(u.getUnitName())));

        connectorSrvc.undeployUnit(id, unit, "1.0.0", CREDS).block();
    }

    /** The running queries duration set in the program reaches the connector's event log settings. */
    @Test
    @Order(9)
    void runningQueriesConfigurationReachesConnector() throws Exception {
        UUID id = attach(GG9);

        HttpResponse<String> res = signIn(ADMIN, PWD).json("POST",
            "/api/v1/ignite3/cluster/" + id + "/running-queries/configuration", "{\"duration\":12345}");

        assertThat(res.statusCode()).as(res.body()).isEqualTo(200);

        waitFor(() -> connections.findById(id).map(c -> c.getEventConfiguration().getRunningQueriesDuration() == 12345)
            .orElse(false));
    }

    /** A monitoring change turns the node's event log (webhook to the program) and metric exporter on and off. */
    @Test
    @Order(10)
    void monitoringChangeReachesNode() throws Exception {
        UUID id = attach(NODE);
        UpdateMonitoringConfigurationRequest req = new UpdateMonitoringConfigurationRequest()
            .setBaseUrl("http://localhost:" + port)
            .setMetricsMonitoring(new UpdateMonitoringConfigurationRequest.BaseMonitoringSettings().setEnabled(true))
            .setRunningQueriesMonitoring(new UpdateMonitoringConfigurationRequest.BaseMonitoringSettings().setEnabled(true));

        connectorSrvc.updateMonitoringConfigurationRequest(id, req, CREDS).block();

        assertThat(nodeConfig("ignite.eventlog")).contains("\"enabled\":true", "QUERY_STARTED",
            "\"endpoint\":\"http://localhost:" + port + "/api/v1/events\"");
        assertThat(nodeConfig("ignite.metrics")).contains("cc_exporter");

        req.getMetricsMonitoring().setEnabled(false);
        req.getRunningQueriesMonitoring().setEnabled(false);
        connectorSrvc.updateMonitoringConfigurationRequest(id, req, CREDS).block();

        assertThat(nodeConfig("ignite.eventlog")).contains("\"enabled\":false");
        assertThat(nodeConfig("ignite.metrics")).doesNotContain("cc_exporter");
    }

    /** A connector whose token is not the embedded connector's is refused at the handshake. */
    @Test
    @Order(11)
    void connectorWithWrongTokenRefused() {
        CompletableFuture<WebSocket> ws = HTTP.newWebSocketBuilder()
            .header("Connector-Name", "Intruder").header("Connector-Version", "1.0.0")
            .header("Connector-Session-Token", UUID.randomUUID().toString())
            .header("Connector-Auth-Token", UUID.randomUUID().toString())
            .buildAsync(URI.create("ws://localhost:" + port + "/connectors"), new WebSocket.Listener() {});

        assertThatThrownBy(ws::join).cause().isInstanceOf(WebSocketHandshakeException.class)
            .satisfies(e -> assertThat(((WebSocketHandshakeException)e).getResponse().statusCode()).isEqualTo(400));
    }

    /**
     * Attaches the Ignite 3 node to the admin's personal team with the given REST address (the GridGain 9 stand-in
     * makes it a GridGain 9 cluster) and hands the list to the embedded connector: what the token attach does after
     * the preview, which the cluster licence refuses for GridGain 9 here.
     *
     * @return Cluster id.
     */
    private UUID attach(String restUrl) throws Exception {
        UUID id = clusterId();
        int restPort = URI.create(restUrl).getPort();

        if (connections.findById(id).map(c -> c.getPort() == restPort).orElse(false))
            return id;

        ClusterEdition edition = GG9.equals(restUrl) ? ClusterEdition.RENVANO_9 : ClusterEdition.APACHE_IGNITE_3;

        clusterSrvc.save(Ignite3ClusterInfo.builder()
            .id(id).clusterId(id).tag("cluster").edition(edition.name()).features(Set.of())
            .restUrl(restUrl).clientAddresses(List.of("127.0.0.1:10800")).username("ignite").basicAuthenticationToken(BASIC)
            .connectorName("Embedded Connector").init(true).connected(true).lastSeen(System.currentTimeMillis())
            .build(), true);
        clusterSrvc.attachToPersonalTeam(admin(), id);
        connectorSrvc.sendClusterListToConnectorByConnectorId(null);

        waitFor(() -> connections.findById(id).map(c -> c.getPort() == restPort).orElse(false));

        return id;
    }

    /**
     * Runs SQL through the connector and fetches the first page of its first statement, as the browser does.
     *
     * @return The page (or its error) the program sends to the cursor's topic.
     */
    private String sql(UUID id, String qry) throws Exception {
        BlockingQueue<String> sent = new LinkedBlockingQueue<>();
        MessageHandler spy = msg -> {
            String dest = SimpMessageHeaderAccessor.getDestination(msg.getHeaders());

            if (dest != null && dest.startsWith("/topic/cluster/gg9/" + id + "/sql/"))
                sent.add(new String((byte[])msg.getPayload(), StandardCharsets.UTF_8));
        };

        brokerChannel.subscribe(spy);

        try {
            connectorSrvc.executeSql(id, UUID.randomUUID(), new SqlQueryRequest(qry, 10), CREDS).block();

            String cursors = sent.poll(30, TimeUnit.SECONDS);

            assertThat(cursors).isNotNull();

            connectorSrvc.fetchCursor(id, UUID.fromString(new ObjectMapper().readTree(cursors).path(0).path("id").asText()))
                .block();

            return sent.poll(30, TimeUnit.SECONDS);
        }
        finally {
            brokerChannel.unsubscribe(spy);
        }
    }

    /** @return Cluster configuration of the Ignite 3 node at the path, read from the node. */
    private static String nodeConfig(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(NODE + "/management/v1/configuration/cluster/" + path))
            .header("Authorization", BASIC).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** @return Id of the Ignite 3 cluster. */
    private static UUID clusterId() throws Exception {
        String state = HTTP.send(HttpRequest.newBuilder(URI.create(NODE + "/management/v1/cluster/state")).build(),
            HttpResponse.BodyHandlers.ofString()).body();

        return UUID.fromString(new ObjectMapper().readTree(state).path("clusterTag").path("clusterId").asText());
    }

    /** @return Admin account. */
    private Account admin() {
        return (Account)accSrvc.loadUserByUsername(ADMIN);
    }

    /** @return Attach token of a GridGain 9 / Ignite 3 cluster. */
    private static String token(String restUrl) {
        return Base64.getUrlEncoder().encodeToString(
            ("{\"rest\":{\"url\":\"" + restUrl + "\"},\"client\":{\"addresses\":[\"127.0.0.1:10800\"]}}").getBytes(StandardCharsets.UTF_8));
    }

    /** @return Base64 of the string. */
    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Waits up to 60 s for the condition. */
    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(60).toNanos();

        while (!cond.getAsBoolean()) {
            assertThat(System.nanoTime()).as("condition not met in time").isLessThan(end);

            Thread.sleep(500);
        }
    }
}
