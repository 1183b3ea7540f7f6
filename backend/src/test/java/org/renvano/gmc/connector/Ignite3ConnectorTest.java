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

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.renvano.gmc.AbstractAppTest;
import org.renvano.gmc.ai3.deployment.service.CodeDeploymentService;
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
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.SubscribableChannel;

/**
 * Ignite 3 / GridGain 9 jobs through the embedded connector, against the Ignite 3 node (REST 10300) and the
 * GridGain 9 stand-in (10301). Ordered: the cluster is attached by token and detached (J5), then attached as a
 * GridGain 9 cluster behind the licence refusal for the other jobs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Ignite3ConnectorTest extends AbstractAppTest {
    /** Ignite 3 node REST. */
    private static final String NODE = "http://127.0.0.1:10300";

    /** GridGain 9 REST stand-in. */
    private static final String GG9 = "http://127.0.0.1:10301";

    /** Basic credentials of the GridGain 9 stand-in. */
    private static final String BASIC = "Basic " + b64("ignite:ignite");

    /** HTTP client for the connector's own routes. */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /** Clusters. */
    @Autowired
    private ClusterService clusterSrvc;

    /** Connector sessions and cluster lists. */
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

    /** J5, J18: a token attaches the cluster through the embedded connector, which then reports its state; detach. */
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

        UUID accId = admin().getId();

        assertThat(b.send("DELETE", "/api/v1/clusters/" + id + "/teams/" + accId, null, null).statusCode()).isEqualTo(200);
        assertThat(clusterSrvc.isClusterAttached(accId, id)).isFalse();
    }

    /** J5: a GridGain 9 cluster whose licence cannot be read is refused at the preview. */
    @Test
    @Order(2)
    void gg9WithoutLicenceRefused() {
        HttpResponse<String> res = signIn(ADMIN, PWD).send("GET", "/api/v1/clusters/" + token(GG9), null, null);

        assertThat(res.statusCode()).isGreaterThanOrEqualTo(400);
        assertThat(res.body()).contains("Can't get cluster license information.");
    }

    /** J19: unlicensed, the quota-gated call refuses; behind the gate the connector's own route answers. */
    @Test
    @Order(3)
    void configurationGatedThenThroughConnector() throws Exception {
        UUID id = attach(GG9);

        HttpResponse<String> res = signIn(ADMIN, PWD).send("GET", "/api/v1/ignite3/cluster/" + id + "/configuration", null, null);

        assertThat(res.statusCode()).isEqualTo(500);
        assertThat(res.body()).contains("license violated");

        res = gateway("GET", "cluster/" + id + "/configuration", null);

        assertThat(res.statusCode()).isEqualTo(200);
        assertThat(res.body()).contains("\"ignite\"");
    }

    /** J20: SQL through the connector; the cursors reach the query's topic. */
    @Test
    @Order(4)
    void sqlThroughConnector() throws Exception {
        UUID id = attach(GG9);
        UUID qryId = UUID.randomUUID();
        String topic = "/topic/cluster/gg9/" + id + "/sql/query/" + qryId;
        BlockingQueue<Message<?>> sent = new LinkedBlockingQueue<>();
        MessageHandler spy = msg -> {
            if (topic.equals(SimpMessageHeaderAccessor.getDestination(msg.getHeaders())))
                sent.add(msg);
        };

        brokerChannel.subscribe(spy);

        try {
            HttpResponse<String> res = gateway("POST", "cluster/" + id + "/sql/query/" + qryId,
                "{\"queryText\":\"SELECT 42 AS ANSWER\",\"pageSize\":10}");

            assertThat(res.statusCode()).as(res.body()).isEqualTo(200);

            Message<?> msg = sent.poll(30, TimeUnit.SECONDS);

            assertThat(msg).isNotNull();
            assertThat(new String((byte[])msg.getPayload(), StandardCharsets.UTF_8)).contains("ANSWER", "42");
        }
        finally {
            brokerChannel.unsubscribe(spy);
        }
    }

    /** J21: a snapshot created and deleted through the connector (its operations reach no store while unlicensed). */
    @Test
    @Order(5)
    void snapshotThroughConnector() throws Exception {
        UUID id = attach(GG9);

        HttpResponse<String> res = gateway("POST", "cluster/" + id + "/snapshot",
            "{\"snapshotType\":\"FULL\",\"tableNames\":[]}");

        assertThat(res.statusCode()).as(res.body()).isEqualTo(200);

        // The creation answers its operation; the cluster's operation names the snapshot.
        String opId = new ObjectMapper().readTree(res.body()).path("snapshotId").asText();
        String ops = HTTP.send(HttpRequest.newBuilder(URI.create(GG9 + "/management/v1/snapshot/operations"))
            .header("Authorization", BASIC).build(), HttpResponse.BodyHandlers.ofString()).body();
        String snapshotId = null;

        for (var op : new ObjectMapper().readTree(ops)) {
            if (opId.equals(op.path("operationId").asText()))
                snapshotId = op.path("targetSnapshotId").asText();
        }

        assertThat(snapshotId).isNotNull();
        assertThat(gateway("DELETE", "cluster/" + id + "/snapshot/" + snapshotId, null).statusCode()).isEqualTo(200);
    }

    /** J22: cluster users created, listed and deleted through the connector. */
    @Test
    @Order(6)
    void usersThroughConnector() throws Exception {
        UUID id = attach(GG9);
        String login = "u" + UUID.randomUUID().toString().substring(0, 6);

        HttpResponse<String> res = gateway("POST", "cluster/" + id + "/users",
            "{\"login\":\"" + login + "\",\"password\":\"Secret1!\",\"roles\":[\"system\"]}");

        assertThat(res.statusCode()).as(res.body()).isEqualTo(200);
        assertThat(gateway("GET", "cluster/" + id + "/users/roles/system", null).body()).contains(login);
        assertThat(gateway("DELETE", "cluster/" + id + "/users/" + login, null).statusCode()).isEqualTo(200);
        assertThat(gateway("GET", "cluster/" + id + "/users/roles/system", null).body()).doesNotContain(login);
    }

    /** J23: partitions of a table restarted through the connector (Apache Ignite 3 cluster). */
    @Test
    @Order(7)
    void partitionRestartThroughConnector() throws Exception {
        UUID id = attach(NODE);

        sql(id, "CREATE TABLE IF NOT EXISTS CONN_T(ID INT PRIMARY KEY, V VARCHAR)");
        waitFor(() -> tableSrvc.getTableInfos(id).stream().anyMatch(t -> "CONN_T".equals(t.getTableName())));

        HttpResponse<String> res = gateway("POST", "cluster/" + id + "/partition/actions/restart",
            "{\"zoneName\":\"Default\",\"tableName\":\"PUBLIC.CONN_T\",\"partitionIds\":[0],\"nodeNames\":[\"node1\"]}");

        assertThat(res.statusCode()).as(res.body()).isEqualTo(200);
    }

    /** J26: a unit deployed through the connector from an external link; the program learns it from the connector's monitor. */
    @Test
    @Order(8)
    void deployUnitThroughConnector() throws Exception {
        UUID id = attach(NODE);
        String unit = "unit" + UUID.randomUUID().toString().substring(0, 6);

        HttpResponse<String> res = gateway("POST", "deployment/cluster/" + id + "/units",
            "{\"unitName\":\"" + unit + "\",\"unitVersion\":\"1.0.0\",\"deploymentMode\":\"MAJORITY\"," +
                "\"artifacts\":[{\"type\":\"EXTERNAL_LINK\",\"coordinate\":\"http://localhost:" + port + "/actuator/health\"}]}");

        assertThat(res.statusCode()).as(res.body()).isEqualTo(200);

        waitFor(() -> deploymentSrvc.deploymentUnits(id).stream().anyMatch(u -> unit.equals(u.getUnitName())));

        assertThat(gateway("DELETE", "deployment/cluster/" + id + "/units/" + unit + "/versions/1.0.0", null).statusCode())
            .isEqualTo(200);
    }

    /** J24: the running queries duration set in the program reaches the connector's event log settings. */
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

    /** J18: a connector whose token is not the embedded connector's is refused at the handshake. */
    @Test
    @Order(10)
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

    /** Runs SQL through the connector. */
    private void sql(UUID id, String qry) throws Exception {
        assertThat(gateway("POST", "cluster/" + id + "/sql/query/" + UUID.randomUUID(),
            "{\"queryText\":\"" + qry + "\",\"pageSize\":10}").statusCode()).isEqualTo(200);
    }

    /**
     * Calls a route of the connector as the program's actions do: the cluster session from the connector's login
     * in the {@code X-SECURITY-HEADER}.
     */
    private HttpResponse<String> gateway(String method, String path, String json) throws Exception {
        UUID id = clusterId();
        // Apache Ignite 3 takes the Basic header; GridGain 9 the session of the connector's login.
        if (connections.findById(id).map(c -> c.getPort() != 10301).orElse(true))
            return send(method, path, BASIC, json);

        HttpResponse<String> login = send("POST", "login?clusterId=" + id, BASIC, null);

        assertThat(login.statusCode()).as(login.body()).isEqualTo(200);

        return send(method, path, login.body(), json);
    }

    /** Sends a request to {@code /gateway/ignite3/api/v1/}. */
    private HttpResponse<String> send(String method, String path, String auth, String json) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/gateway/ignite3/api/v1/" + path))
            .header("X-SECURITY-HEADER", auth).header("Content-Type", "application/json")
            .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));

        return HTTP.send(req.build(), HttpResponse.BodyHandlers.ofString());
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
