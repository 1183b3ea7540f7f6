/*
 * End-to-end tests of the agent path. Each test opens a STOMP agent session for a random cluster
 * id and, in most tests, attaches the cluster to the admin's account through a signed-in HTTP
 * Browser. It then checks what reaches the browser's STOMP session, the agent's subscriptions or
 * the HTTP API. The program runs unlicensed, so steps behind the node-quota gate are called
 * directly on the autowired services, and other tests show the gate refusing the same steps over
 * STOMP. Tests that change shared beans, such as the action timeout or the rate limits, put the
 * old values back in finally blocks.
 */
package org.renvano.gmc.agent;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipInputStream;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.renvano.gmc.config.RateLimitProperties;
import org.renvano.gmc.query.dto.QueryInfo;
import org.renvano.gmc.query.dto.QueryInfoStatus;
import org.renvano.gmc.query.service.QueryExportService;
import org.renvano.gmc.query.service.QueryService;
import org.renvano.gmc.services.Ignite2Service;
import org.renvano.gmc.services.action.ActionHandlerLocalProcessor;
import org.renvano.gmc.services.action.ActionHandlerProcessor;
import org.renvano.gmc.services.action.ActionsService;
import org.renvano.gmc.web.model.ClusterActionRequest;
import org.renvano.gmc.web.model.SecurityCredentialsRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * GG8 agent jobs through the started program: a STOMP agent on /agents and a
 * signed-in STOMP browser on /browsers. The program is unlicensed: node-quota-gated steps refuse (shown), and the
 * steps behind the gate run through the services the gate guards.
 */
class AgentJobsTest extends AbstractAgentTest {
    /** Actions. */
    @Autowired ActionsService actionsSrvc;

    /** Query export. */
    @Autowired QueryExportService exportSrvc;

    /** Running queries. */
    @Autowired QueryService qrySrvc;

    /** Rate limits. */
    @Autowired RateLimitProperties limits;

    /** GG8 clusters. */
    @Autowired Ignite2Service ignite2Srvc;

    /** Handlers of the actions sent to agents. */
    @Autowired ActionHandlerProcessor actionHnds;

    /** Token to the agent, attach, cluster list, detach; the agent's "attached" follows. */
    @Test void attachAndDetachByAgentToken() throws Exception {
        UUID cid = UUID.randomUUID();
        Browser b = new Browser();
        // The returned cookie is also passed to the STOMP browser connection, so both act as the
        // same signed-in admin.
        String cookie = signInCookie(b, ADMIN);
        try (Stomp agent = agent(cid, SECRET); Stomp br = browser(cookie)) {
            String att = "/topic/agent/accounts/" + cid + "/attached";
            agent.subscribe(att);
            // A new subscription first gets the current flag, false before attaching and true
            // after it.
            assertEquals("false", agent.next(att).asText());
            attach(agent, cid, b);
            assertEquals("true", agent.next(att).asText());

            br.subscribe("/user/topic/cluster/list");
            // The cluster list pushed after subscribing must contain the new cluster id.
            assertTrue(br.next("/user/topic/cluster/list").toString().contains(cid.toString()));

            // The cluster is detached from the admin's account by account id, and the agent's flag
            // turns false again.
            HttpResponse<String> res = b.send("DELETE", "/api/v1/clusters/" + cid + "/teams/" + accountId(b, ADMIN), null, null);
            assertEquals(200, res.statusCode(), res.body());
            assertEquals("false", agent.next(att).asText());
            // Lists that still contain the cluster are skipped. The loop ends on the first list
            // without it.
            JsonNode list;
            do // Pushes of the attach may come first.
                list = br.next("/user/topic/cluster/list");
            while (list.toString().contains(cid.toString()));
        }
    }

    /** A connection token attaches once. */
    @Test void connectionTokenIsOneTime() throws Exception {
        UUID cid = UUID.randomUUID();
        Browser b = new Browser();
        signInCookie(b, ADMIN);
        try (Stomp agent = agent(cid, SECRET)) {
            attach(agent, cid, b);
            String tok = "/topic/agent/cluster/" + cid + "/token";
            agent.subscribe(tok); // Each subscription gives a fresh token (attach() used the first one).
            // The token text is Base64-encoded from its UTF-8 bytes before it goes into the URL
            // path.
            String enc = java.util.Base64.getEncoder().encodeToString(agent.next(tok).asText().getBytes(StandardCharsets.UTF_8));
            assertEquals(200, b.send("PUT", "/api/v1/clusters/" + enc, null, null).statusCode());
            // The first PUT used up the token, so the same encoded token must now fail with a body
            // that names it as not valid.
            HttpResponse<String> again = b.send("PUT", "/api/v1/clusters/" + enc, null, null);
            assertTrue(again.statusCode() != 200 && again.body().contains("Token not valid"), again.body());
        }
    }

    /** A browser may not subscribe to the topics of a cluster not attached to its account. */
    @Test void notAttachedClusterTopicRefused() throws Exception {
        Browser b = new Browser();
        try (Stomp br = browser(signInCookie(b, ADMIN))) {
            // A random cluster id is attached to no account, so the subscription is answered with
            // an ERROR frame carrying that reason.
            br.subscribe("/topic/cluster/events/" + UUID.randomUUID());
            assertEquals("Cluster is not attached", br.next("ERROR").asText());
        }
    }

    /** Topology, node configuration and DR connections from the agent reach a subscribed browser. */
    @Test void clusterStateReachesBrowser() throws Exception {
        UUID cid = UUID.randomUUID(), nid = UUID.randomUUID();
        Browser b = new Browser();
        String cookie = signInCookie(b, ADMIN);
        try (Stomp agent = agent(cid, SECRET); Stomp br = browser(cookie)) {
            attach(agent, cid, b);
            // The node-config topic is keyed by the MD5 hex of the consistent id, computed by md5
            // below, so it must equal the key the server derives for "n1".
            String top = "/topic/cluster/topology/" + cid, cfg = "/topic/cluster/node-config/" + cid + "/" + md5("n1"),
                dr = "/topic/cluster/" + cid + "/dr/sender/remote-connections";
            br.subscribe(top);
            br.next(top); // Current (empty) topology.
            br.subscribe(cfg);
            br.subscribe(dr);
            br.next(dr); // Current (empty) connections.
            // The agent sends one topology with a single online node, one node configuration for
            // n1 with its JSON as an escaped string, and one DR sender hub with one connection.
            agent.send("/app/agent/cluster/topology/" + cid, "{\"topologyVersion\":1,\"coordinatorConsistentId\":\"n1\"," +
                "\"nodes\":[{\"nodeId\":\"" + nid + "\",\"consistentId\":\"n1\",\"order\":1,\"online\":true}]}");
            agent.send("/app/agent/cluster/node-config/" + cid, "[{\"consistentId\":\"n1\",\"json\":\"{\\\"gridName\\\":\\\"n1\\\"}\"}]");
            agent.send("/app/agent/cluster/" + cid + "/dr/sender/remote-connections",
                "[{\"senderHubNodeId\":\"hub1\",\"connections\":[{\"receiverAddress\":[\"127.0.0.1:49000\"],\"remoteDcId\":2,\"connected\":true}]}]");

            // The next message on each topic is the agent's data passed on, checked by one field
            // each.
            assertEquals(nid.toString(), br.next(top).path("nodes").get(0).path("nodeId").asText());
            assertEquals("n1", br.next(cfg).path("gridName").asText());
            assertEquals("hub1", br.next(dr).get(0).path("senderHubNodeId").asText());
        }
    }

    /** The secret of a cluster's first handshake is kept; another secret is refused at the handshake. */
    @Test void wrongClusterSecretRefused() {
        UUID cid = UUID.randomUUID();
        // The first handshake records SECRET for this cluster. The session is closed at once, so
        // only the recorded secret carries over to the next handshake.
        agent(cid, SECRET).close();
        assertTrue(refusedHandshake(cid, "other-secret").contains("400"));
    }

    /** Grid events from the agent reach the browser; a subscription gets the newest ones up to its limit. */
    @Test void gridEventsReachBrowser() throws Exception {
        UUID cid = UUID.randomUUID(), nid = UUID.randomUUID();
        Browser b = new Browser();
        String cookie = signInCookie(b, ADMIN);
        try (Stomp agent = agent(cid, SECRET); Stomp br = browser(cookie)) {
            attach(agent, cid, b);
            String evts = "/topic/cluster/events/" + cid;
            br.subscribe(evts);
            // A new subscription first gets the stored events, and there are none yet.
            assertEquals(0, br.next(evts).size());
            agent.send("/app/agent/cluster/events/" + cid + "/add", "[" + event(1, nid, "Node joined") + "," + event(2, nid, "Node left") +
                "," + event(3, nid, "Node failed") + "]");
            // Three events sent in one batch arrive as one message of three.
            assertEquals(3, br.next(evts).size());

            StompHeaders hdrs = new StompHeaders();
            hdrs.setDestination(evts);
            // A native limit header on the SUBSCRIBE caps the first batch the subscription gets.
            hdrs.set("limit", "2");
            try (Stomp br2 = browser(cookie)) {
                br2.subscribe(hdrs);
                JsonNode last = br2.next(evts);
                // With a limit of 2 and 3 stored events, the newest two come back newest first:
                // event 3 ("Node failed"), then event 2 ("Node left"). Their timestamps rise with
                // n.
                assertEquals(2, last.size());
                assertEquals("Node failed", last.get(0).path("message").asText());
                assertEquals("Node left", last.get(1).path("message").asText());
            }
        }
    }

    /** An action reaches the agent; its task and job responses reach the browser; /api/v1/actions lists it. */
    @Test void actionRoundTrip() throws Exception {
        UUID cid = UUID.randomUUID(), reqId = UUID.randomUUID();
        Browser b = new Browser();
        String cookie = signInCookie(b, ADMIN);
        try (Stomp agent = agent(cid, SECRET); Stomp br = browser(cookie)) {
            attach(agent, cid, b);
            String act = "/topic/agent/cluster/action/" + cid, job = "/user/topic/cluster/action/job/" + cid + "/" + reqId,
                task = "/user/topic/cluster/action/task/" + cid + "/" + reqId;
            agent.subscribe(act);
            br.subscribe(job);
            br.subscribe(task);
            br.next(job); // Current (none).

            // Behind the node-quota gate (the unlicensed program refuses it at /app/cluster/action, see below).
            actionsSrvc.saveAndSendActionRequest(cid, accountId(b, ADMIN), null, new ClusterActionRequest().setId(reqId)
                .setAction("QueryActions.executeSqlQuery").setArgument(Map.of("query", "SELECT 1")));
            // The action reaches the agent's action topic with its name and argument unchanged.
            JsonNode req = agent.next(act);
            assertEquals("QueryActions.executeSqlQuery", req.path("action").asText());
            assertEquals("SELECT 1", req.path("argument").path("query").asText());

            // The agent reports task RUNNING, one COMPLETED job, then task COMPLETED. The browser
            // must see them in that order across the task and job topics.
            agentReplies(agent, cid, reqId, "[[1]]");
            assertEquals("RUNNING", br.next(task).path("status").asText());
            // The job result [[1]] is read back as row 0, column 0.
            assertEquals(1, br.next(job).get(0).path("result").get(0).get(0).asInt());
            assertEquals("COMPLETED", br.next(task).path("status").asText());
            // The action is also recorded, because the HTTP action list contains its request id.
            assertTrue(b.send("GET", "/api/v1/actions", null, null).body().contains(reqId.toString()));
        }
    }

    /**
     * A sign-in to a secure cluster that the agent refuses fails at once, one that it never answers fails after the
     * action execution timeout; neither keeps its handler.
     */
    @Test void clusterSignInEnds() throws Exception {
        UUID cid = UUID.randomUUID();
        Browser b = new Browser();
        signInCookie(b, ADMIN);
        // The proxy is unwrapped so that the field can be read and set by reflection. The old
        // value is kept for the finally block.
        Object srvc = AopTestUtils.getTargetObject(actionsSrvc);
        Object timeout = ReflectionTestUtils.getField(srvc, "maxExecutionTimeout");
        SecurityCredentialsRequest creds = new SecurityCredentialsRequest("u1", "p1", null, false);
        try (Stomp agent = agent(cid, SECRET)) {
            attach(agent, cid, b);
            String act = "/topic/agent/cluster/action/" + cid;
            agent.subscribe(act);
            agent.send("/app/agent/cluster/" + cid, "{\"id\":\"" + cid + "\",\"tag\":\"t-" + cid +
                "\",\"edition\":\"Ultimate\",\"versions\":[\"8.9.1\"],\"active\":true,\"secure\":true,\"serverNodesCount\":1}");
            // Polls up to 50 times at 100 ms, about 5 seconds, until the service sees the cluster
            // as secure, before signing in.
            for (int i = 0; i < 50 && !ignite2Srvc.isClusterSecure(cid); i++)
                Thread.sleep(100);

            // Behind the node-quota gate, as the action route calls it.
            CompletableFuture<String> refused = actionsSrvc.authenticate(cid, creds);
            // The sign-in's request id is taken from the action the agent received, decoded by
            // actionId.
            UUID reqId = actionId(agent.next(act));
            // The agent answers with a FAILED job carrying an error code, so the future must fail
            // with AuthenticationServiceException within 10 seconds.
            agent.send("/app/agent/cluster/action/job/" + cid, "{\"id\":\"" + UUID.randomUUID() + "\",\"requestId\":\"" +
                reqId + "\",\"nodeConsistentId\":\"n1\",\"status\":\"FAILED\",\"timestamp\":1,\"error\":{\"code\":-32001}}");
            ExecutionException err = assertThrows(ExecutionException.class, () -> refused.get(10, TimeUnit.SECONDS));
            assertTrue(err.getCause() instanceof AuthenticationServiceException, err.toString());
            // The handler of the refused request must already be gone.
            assertFalse(((ActionHandlerLocalProcessor)actionHnds).hasHandler(reqId));

            // A one-second execution timeout lets the unanswered sign-in fail quickly, and the
            // agent sends no reply this time.
            ReflectionTestUtils.setField(srvc, "maxExecutionTimeout", Duration.ofSeconds(1));
            CompletableFuture<String> unanswered = actionsSrvc.authenticate(cid, creds);
            UUID reqId2 = actionId(agent.next(act));
            err = assertThrows(ExecutionException.class, () -> unanswered.get(10, TimeUnit.SECONDS));
            // The cause is a TimeoutException, and this request's handler is removed as well.
            assertTrue(err.getCause() instanceof TimeoutException, err.toString());
            assertFalse(((ActionHandlerLocalProcessor)actionHnds).hasHandler(reqId2));
        }
        finally {
            // The original timeout is restored even when an assertion fails, because the service
            // bean is shared with later tests.
            ReflectionTestUtils.setField(srvc, "maxExecutionTimeout", timeout);
        }
    }

    /** Unlicensed, an action and a query export from the browser are refused with a failed job. */
    @Test void unlicensedActionsRefused() throws Exception {
        UUID cid = UUID.randomUUID(), reqId = UUID.randomUUID(), expId = UUID.randomUUID();
        Browser b = new Browser();
        String cookie = signInCookie(b, ADMIN);
        try (Stomp agent = agent(cid, SECRET); Stomp br = browser(cookie)) {
            attach(agent, cid, b);
            // The job topics of the action and of the export share this prefix, and each is keyed
            // by its own id.
            String job = "/user/topic/cluster/action/job/" + cid + "/", act = "/topic/agent/cluster/action/" + cid;
            agent.subscribe(act);
            br.subscribe(job + reqId);
            br.subscribe(job + expId);
            // The current, empty state of both job topics is read before anything is sent.
            br.next(job + reqId);
            br.next(job + expId);
            br.send("/app/cluster/action/" + cid, "{\"id\":\"" + reqId + "\",\"action\":\"QueryActions.executeSqlQuery\",\"argument\":{}}");
            br.send("/app/queries/exports/clusters/" + cid, "{\"id\":\"" + expId + "\",\"action\":\"QueryActions.executeSqlQuery\",\"argument\":{}}");
            // Each refusal is a single failed job whose error message mentions the licence.
            // Matching "licen" accepts both the "licence" and "license" spellings.
            for (UUID id : List.of(reqId, expId)) {
                JsonNode res = br.next(job + id).get(0);
                assertEquals("FAILED", res.path("status").asText());
                assertTrue(res.path("error").path("message").asText().toLowerCase().contains("licen"), res.toString());
            }
            // After half a second, the agent's queue for the action topic must still be empty, so
            // neither refused request was passed on.
            Thread.sleep(500);
            assertTrue(agent.queue(act).isEmpty(), "the agent got a refused action");
        }
    }

    /** A query export runs on the agent, reports its status and leaves a CSV file to download. */
    @Test void queryExportToCsv() throws Exception {
        UUID cid = UUID.randomUUID(), reqId = UUID.randomUUID();
        Browser b = new Browser();
        String cookie = signInCookie(b, ADMIN);
        try (Stomp agent = agent(cid, SECRET); Stomp br = browser(cookie)) {
            attach(agent, cid, b);
            String act = "/topic/agent/cluster/action/" + cid, status = "/user/topic/cluster/" + cid + "/queries/exports/status";
            agent.subscribe(act);
            br.subscribe(status);
            br.next(status); // Current (none running).

            // Behind the node-quota gate (refused at /app/queries/exports/clusters while unlicensed, see above).
            exportSrvc.performQueryExport(cid, accountId(b, ADMIN), new ClusterActionRequest().setId(reqId)
                .setAction("QueryActions.executeSqlQuery").setArgument(Map.of("query", "SELECT ID, NAME FROM T", "queryId", "q1")));
            assertEquals("RUNNING", br.next(status).path("status").asText());
            // The agent gets the export as an action whose argument now carries a page size of
            // 200, although the request above set none.
            assertEquals(200, agent.next(act).path("argument").path("pageSize").asInt());

            // One page of two columns and two rows, with hasMore false, lets the export complete
            // after that single page.
            agentReplies(agent, cid, reqId, "[{\"columns\":[{\"fieldName\":\"ID\"},{\"fieldName\":\"NAME\"}]," +
                "\"rows\":[[1,\"one\"],[2,\"two\"]],\"hasMore\":false,\"cursorId\":\"c1\",\"resultNodeId\":\"" + UUID.randomUUID() + "\"}]");
            JsonNode done = br.next(status);
            assertEquals("COMPLETED", done.path("status").asText(), done.toString());

            // Downloads the resource named in the completed status with the session cookie, using
            // a plain HTTP client.
            HttpResponse<byte[]> file = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" +
                port + "/api/v1/resources/download/" + done.path("resourceId").asText())).header("Cookie", cookie).build(),
                HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(200, file.statusCode());
            // The download is a zip whose first entry is a CSV file, which must hold a column name
            // and a row value.
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file.body()))) {
                assertTrue(zip.getNextEntry().getName().endsWith(".csv"));
                String csv = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(csv.contains("ID") && csv.contains("two"), csv);
            }
        }
    }

    /** Running queries appear in the paged, filtered query-session list and on the watcher topic. */
    @Test void runningQuerySessions() throws Exception {
        UUID cid = UUID.randomUUID(), nid = UUID.randomUUID(), pg = UUID.randomUUID();
        Browser b = new Browser();
        String cookie = signInCookie(b, ADMIN);
        try (Stomp agent = agent(cid, SECRET); Stomp br = browser(cookie)) {
            attach(agent, cid, b);
            long now = System.currentTimeMillis();
            // The agent's report is dropped while the node quota is violated (unlicensed); the service behind the gate:
            qrySrvc.saveQueries(cid, List.of(query("g1", nid, now - 2000, QueryInfoStatus.RUNNING),
                query("g2", nid, now - 1000, QueryInfoStatus.FAILED))).get();
            String base = "/api/v1/query/" + cid + "/query-sessions?paginationSessionId=";
            // Polls the unpaged list up to 50 times at 200 ms until g2 shows up.
            for (int i = 0; i < 50 && !b.send("GET", "/api/v1/query/" + cid + "/query-sessions-all", null, null).body().contains("g2"); i++)
                Thread.sleep(200); // Sessions are saved asynchronously.
            // With page size 1, only g2 is listed. It started at now - 1000, later than g1 at now
            // - 2000, so the later start comes first.
            JsonNode page = JSON.readTree(b.send("GET", base + pg + "&page=0&size=1", null, null).body());
            assertEquals("g2", page.path("sessions").get(0).path("globalQueryId").asText(), page.toString());
            // A status filter of FAILED leaves one session, g2.
            JsonNode failed = JSON.readTree(b.send("GET", base + UUID.randomUUID() +
                "&status=FAILED&page=0&size=10", null, null).body());
            assertEquals(1, failed.path("sessions").size(), failed.toString());

            String watch = "/topic/query/" + cid + "/running-queries/g1";
            br.subscribe(watch);
            // A watcher subscription on one global query id first gets that query's current
            // status.
            assertEquals("RUNNING", br.next(watch).path("status").asText());
            // Saving g1 again with FINISHED pushes the new status to the watcher.
            qrySrvc.saveQueries(cid, List.of(query("g1", nid, now - 2000, QueryInfoStatus.FINISHED))).get();
            assertEquals("FINISHED", br.next(watch).path("status").asText());
        }
    }

    /** Unlicensed, running queries sent by the agent are not stored. */
    @Test void unlicensedRunningQueriesDropped() throws Exception {
        UUID cid = UUID.randomUUID();
        Browser b = new Browser();
        signInCookie(b, ADMIN);
        try (Stomp agent = agent(cid, SECRET)) {
            attach(agent, cid, b);
            // The same kind of report goes through the agent's STOMP route this time, and there it
            // must not be stored.
            agent.send("/app/agent/query/running-queries/" + cid + "/add",
                JSON.writeValueAsString(List.of(query("g3", UUID.randomUUID(), System.currentTimeMillis(), QueryInfoStatus.RUNNING))));
            // After one second of waiting, the full list must not contain g3.
            Thread.sleep(1000);
            String all = b.send("GET", "/api/v1/query/" + cid + "/query-sessions-all", null, null).body();
            assertTrue(!all.contains("g3"), all);
        }
    }

    /** The admin's feature configuration reaches the connected agent and the browser's cluster list. */
    @Test void featureConfigurationReachesAgent() throws Exception {
        UUID cid = UUID.randomUUID();
        Browser b = new Browser();
        String cookie = signInCookie(b, ADMIN);
        try (Stomp agent = agent(cid, SECRET); Stomp br = browser(cookie)) {
            attach(agent, cid, b);
            String feat = "/topic/agent/feature/" + cid, list = "/user/topic/cluster/list";
            agent.subscribe(feat);
            br.subscribe(list);
            br.next(list);
            // The request turns tracing and running queries on and metrics and compute off.
            assertEquals(200, b.json("PUT", "/api/v1/admin/clusters/" + cid,
                "{\"tracesEnabled\":true,\"metricsEnabled\":false,\"computeEnabled\":false,\"runningQueriesEnabled\":true}").statusCode());
            // The first two messages on the agent's feature topic are tracing, enabled, and then
            // metrics.
            JsonNode tracing = agent.next(feat);
            assertEquals("tracing", tracing.path("feature").asText());
            assertTrue(tracing.path("enabled").asBoolean());
            assertEquals("metrics", agent.next(feat).path("feature").asText());
            // Cluster lists are read until this cluster's configuration shows metrics off, because
            // older pushes still show it on.
            JsonNode cfg = null;
            do // Pushes of the attach may come first.
                for (JsonNode c : br.next(list))
                    if (cid.toString().equals(c.path("id").asText()))
                        cfg = c.at("/info/configuration");
            while (cfg == null || cfg.path("metricsEnabled").asBoolean());
            // The final configuration matches the request: tracing and running queries on, compute
            // off.
            assertTrue(cfg.path("tracingEnabled").asBoolean() && cfg.path("runningQueriesEnabled").asBoolean(), cfg.toString());
            assertTrue(!cfg.path("computeEnabled").asBoolean(), cfg.toString());
        }
    }

    /** An admin ban (BLOCK) of a known cluster closes its agent session and fails its next handshake with 429. */
    @Test void bannedClusterRefusedAtHandshake() throws Exception {
        UUID cid = UUID.randomUUID();
        Browser b = new Browser();
        signInCookie(b, ADMIN);
        // No try-with-resources here, because the ban is expected to close this session from the
        // server side.
        Stomp agent = agent(cid, SECRET);
        assertEquals(200, b.json("POST", "/api/v1/admin/ban/clusters/" + cid, "{\"banPeriod\":60000,\"banType\":\"BLOCK\"}").statusCode());
        // Waits up to about 5 seconds, 50 polls of 100 ms, for the server to drop the connection.
        for (int i = 0; i < 50 && agent.ses.isConnected(); i++)
            Thread.sleep(100);
        assertTrue(!agent.ses.isConnected());
        // A new handshake, even with the right secret, is refused with 429 while the 60000 ms
        // BLOCK ban lasts.
        assertTrue(refusedHandshake(cid, SECRET).contains("429"));
    }

    /** Past the soft limit of the message queues, agents of clusters with rate limiting get the slow-down action. */
    @Test void slowDownWhenSoftLimitReached() throws Exception {
        UUID cid = UUID.randomUUID();
        Browser b = new Browser();
        signInCookie(b, ADMIN);
        try (Stomp agent = agent(cid, SECRET)) {
            attach(agent, cid, b);
            String act = "/topic/agent/cluster/action/" + cid;
            agent.subscribe(act);
            // Keeps the current limits so the shared properties bean can be put back for later
            // tests.
            long soft = limits.getQuerySoftLimit(), cand = limits.getCandidates();
            limits.setCandidates(1).setQuerySoftLimit(-1); // As if the query queue were past its soft limit.
            try {
                // The agent must get the slow-down action on its action topic, and the finally
                // block restores the limits even if it never arrives.
                assertEquals("RateLimitActions.slowDown", agent.next(act).path("action").asText());
            }
            finally {
                limits.setCandidates(cand).setQuerySoftLimit(soft);
            }
        }
    }

    /** The agent answers an action: task RUNNING, the job result of its one node, task COMPLETED. */
    private static void agentReplies(Stomp agent, UUID cid, UUID reqId, String result) throws Exception {
        String task = "/app/agent/cluster/action/task/" + cid;
        agent.send(task, "{\"id\":\"" + reqId + "\",\"status\":\"RUNNING\",\"jobCount\":1}");
        // 300 ms pauses between the three messages keep them in the order the browser assertions
        // read: task, job, task.
        Thread.sleep(300);
        // The job reports node n1 and carries the caller's result JSON unchanged.
        agent.send("/app/agent/cluster/action/job/" + cid, "{\"id\":\"" + UUID.randomUUID() + "\",\"requestId\":\"" + reqId +
            "\",\"nodeConsistentId\":\"n1\",\"status\":\"COMPLETED\",\"timestamp\":1,\"result\":" + result + "}");
        Thread.sleep(300);
        agent.send(task, "{\"id\":\"" + reqId + "\",\"status\":\"COMPLETED\",\"jobCount\":1}");
    }

    /** @return Id of an action request as the agent gets it (a UUID in Smile binary). */
    private static UUID actionId(JsonNode req) throws Exception {
        // The 16 id bytes are read as two longs, the most significant half first, in the order the
        // UUID constructor takes them.
        ByteBuffer buf = ByteBuffer.wrap(req.path("id").binaryValue());
        return new UUID(buf.getLong(), buf.getLong());
    }

    /** @return Grid event JSON. */
    private static String event(int n, UUID nid, String msg) {
        // Ids combine 100 + n with the node id, and timestamps rise with n, so event 3 is the
        // newest.
        return "{\"id\":\"" + (100 + n) + "-" + nid + "\",\"nid\":\"" + nid + "\",\"timestamp\":" + (1_700_000_000_000L + n) +
            ",\"typeId\":10,\"message\":\"" + msg + "\"}";
    }

    /** @return Running query as the agent reports it. */
    private static QueryInfo query(String gid, UUID nid, long startedAt, QueryInfoStatus status) {
        // Only the global id, node, start time and status vary. The query text, type, schema and
        // initiator are fixed.
        return new QueryInfo().setGlobalQueryId(gid).setQuery("SELECT * FROM T").setQueryType("SQL_FIELDS")
            .setSchemaName("PUBLIC").setStartedAt(startedAt).setNodeId(nid).setStatus(status).setQueryInitiatorId("u1");
    }

    /** @return MD5 hex of the text (hashed consistent id). */
    private static String md5(String s) throws Exception {
        // Lowercase hex of the MD5 digest of the UTF-8 bytes.
        return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }
}
