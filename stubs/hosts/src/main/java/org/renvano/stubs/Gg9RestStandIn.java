/*
 * Stand-in for GridGain 9's REST APIs, for tries and tests (not part of the product). Answers the GridGain-9-only
 * paths (authentication, licence, users, roles, snapshots, data center replication) from in-memory state and forwards
 * every other request unchanged to a real Apache Ignite 3 node's REST, so its URL can serve as the cluster's one
 * REST address.
 */
package org.renvano.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Usage: {@code Gg9RestStandIn [port] [igniteRestUrl] [user:password ...] [--product=NAME]};
 * defaults: 10301, http://127.0.0.1:10300, no users. {@code --product} rewrites the {@code product} field of
 * {@code GET /management/v1/node/version} (e.g. to the name the program takes for GridGain 9); without it that
 * call is forwarded unchanged too.
 */
public class Gg9RestStandIn {
    /** Path prefix of the management REST API. */
    private static final String PFX = "/management/v1/";

    /** Snapshot operations older than this are reported as completed. */
    private static final long OP_MILLIS = 1000;

    /** Request headers the JDK HTTP client sets itself. */
    private static final Set<String> RESTRICTED = Set.of("host", "connection", "content-length", "expect", "upgrade",
        "transfer-encoding", "keep-alive");

    /** JSON mapper. */
    private static final ObjectMapper M = new ObjectMapper();

    /** Base URL of the real node's REST. */
    private final String target;

    /** Product name to report by node/version, or {@code null} to forward it unchanged. */
    private final String product;

    /** Client forwarding to the real node. */
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
        .followRedirects(HttpClient.Redirect.NEVER).build();

    /** User name to password. */
    private final Map<String, String> users = new LinkedHashMap<>();

    /** Role name to user names. */
    private final Map<String, Set<String>> roles = new LinkedHashMap<>();

    /** Issued access token to user name. */
    private final Map<String, String> tokens = new LinkedHashMap<>();

    /** Snapshot operations by id. */
    private final Map<UUID, ObjectNode> ops = new LinkedHashMap<>();

    /** Existing snapshots: snapshot id to its create operation. */
    private final Map<UUID, ObjectNode> snapshots = new LinkedHashMap<>();

    /** Replications by name. */
    private final Map<String, ObjectNode> repls = new LinkedHashMap<>();

    /** Replication name to its last flush point. */
    private final Map<String, String> flushPoints = new LinkedHashMap<>();

    /** Answer of a GG9 path. */
    private record Reply(int status, String type, byte[] body) {}

    /** Error answered as Problem JSON. */
    private static class ProblemEx extends RuntimeException {
        /** HTTP status. */
        final int status;

        /** Title. */
        final String title;

        ProblemEx(int status, String title, String detail) {
            super(detail);
            this.status = status;
            this.title = title;
        }
    }

    Gg9RestStandIn(String target, String product) {
        this.target = target.replaceAll("/+$", "");
        this.product = product;
    }

    /** Starts the server and keeps running until the process is stopped. */
    public static void main(String[] args) throws IOException {
        int port = 10301;
        String target = "http://127.0.0.1:10300";
        String product = null;
        List<String> creds = new ArrayList<>();
        int pos = 0;

        for (String a : args) {
            if (a.startsWith("--product="))
                product = a.substring("--product=".length());
            else if (a.contains(":") && !a.contains("//"))
                creds.add(a);
            else if (pos++ == 0)
                port = Integer.parseInt(a);
            else
                target = a;
        }

        Gg9RestStandIn standIn = new Gg9RestStandIn(target, product);
        creds.forEach(c -> standIn.users.put(c.substring(0, c.indexOf(':')), c.substring(c.indexOf(':') + 1)));

        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        srv.createContext("/", standIn::handle);
        srv.setExecutor(Executors.newCachedThreadPool());
        srv.start();
        System.out.println("GG9 REST STAND-IN READY port=" + port + " target=" + standIn.target + " users=" + standIn.users.keySet());
    }

    /** Answers a GG9 path from the in-memory state, or forwards the request to the real node. */
    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            Reply reply;

            try {
                synchronized (this) {
                    reply = path.startsWith(PFX) ? gg9(method, path.substring(PFX.length()).split("/"), body) : null;
                }
            }
            catch (ProblemEx e) {
                reply = problem(e.status, e.title, e.getMessage());
            }
            catch (RuntimeException e) {
                reply = problem(400, "Bad Request", "Bad request: " + e);
            }

            if (reply == null)
                forward(ex, method, body);
            else
                send(ex, reply.status, reply.type, reply.body);
        }
    }

    /** Routes a GG9 path ({@code segs} follow {@code /management/v1/}); {@code null} for paths it does not serve. */
    private Reply gg9(String method, String[] s, byte[] body) {
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");

        switch (s[0] + "/" + s.length) {
            case "authentication/2":
                return post && s[1].equals("login") ? login(tree(body)) : null;
            case "license/1":
                throw new ProblemEx(404, "Not Found", "No license is installed in the cluster.");
            case "users/1":
                return post ? createUser(tree(body)) : null;
            case "users/2":
                return method.equals("PUT") ? updateUser(s[1], tree(body)) : method.equals("DELETE") ? deleteUser(s[1]) : null;
            case "roles/2":
                return post && s[1].equals("assignments") ? assign(tree(body)) : null;
            case "roles/3":
                return get && s[2].equals("users") ? usersOf(s[1]) : null;
            case "snapshot/2":
                return get && s[1].equals("operations") ? json(200, snapshotOps())
                    : post && Set.of("create", "restore", "delete").contains(s[1]) ? snapshotOp(s[1], tree(body)) : null;
            case "dcr/2":
                return !s[1].equals("replications") ? null : get ? json(200, M.valueToTree(repls.values()))
                    : post ? createRepl(tree(body)) : null;
            case "dcr/3":
                return s[1].equals("replications") && method.equals("DELETE") ? deleteRepl(s[2]) : null;
            case "dcr/4":
                return s[1].equals("replications") && post ? replAction(s[2], s[3], tree(body)) : null;
            default:
                return null;
        }
    }

    /** Checks the credentials and issues an access token. */
    private Reply login(JsonNode req) {
        String user = req.path("username").asText(null);

        if (user == null || !req.path("password").asText("").equals(users.get(user)))
            throw new ProblemEx(401, "Unauthorized", "Authentication failed: wrong user name or password.");

        String token = UUID.randomUUID().toString();
        tokens.put(token, user);

        return new Reply(200, "text/plain", token.getBytes(StandardCharsets.UTF_8));
    }

    /** Creates a user; 409 if it exists. */
    private Reply createUser(JsonNode req) {
        String user = required(req, "username");

        if (users.containsKey(user))
            throw new ProblemEx(409, "Conflict", "User already exists: " + user);

        users.put(user, required(req, "plainPassword"));

        return new Reply(201, null, new byte[0]);
    }

    /** Updates the password (and the name, if a new one is given) of a user. */
    private Reply updateUser(String user, JsonNode req) {
        userExists(user);
        String newName = req.path("username").asText(user);
        String pwd = req.path("plainPassword").asText(users.get(user));

        if (!newName.equals(user)) {
            if (users.containsKey(newName))
                throw new ProblemEx(409, "Conflict", "User already exists: " + newName);

            users.remove(user);
            roles.values().forEach(us -> {
                if (us.remove(user))
                    us.add(newName);
            });
            tokens.values().removeIf(user::equals);
        }

        users.put(newName, pwd);

        return new Reply(200, null, new byte[0]);
    }

    /** Deletes a user with its role grants and tokens. */
    private Reply deleteUser(String user) {
        userExists(user);
        users.remove(user);
        roles.values().forEach(us -> us.remove(user));
        tokens.values().removeIf(user::equals);

        return new Reply(200, null, new byte[0]);
    }

    /** Grants each role to each user. */
    private Reply assign(JsonNode req) {
        List<String> users0 = strings(req.path("usernames"));
        users0.forEach(this::userExists);
        strings(req.path("roleNames")).forEach(r -> roles.computeIfAbsent(r, k -> new LinkedHashSet<>()).addAll(users0));

        return new Reply(200, null, new byte[0]);
    }

    /** Lists the users granted a role. */
    private Reply usersOf(String role) {
        ArrayNode res = M.createArrayNode();
        roles.getOrDefault(role, Set.of()).forEach(u -> res.addObject().put("username", u));

        return json(200, res);
    }

    /** Lists snapshot operations, completing those started long enough ago. */
    private ArrayNode snapshotOps() {
        long now = System.currentTimeMillis();
        ArrayNode res = M.createArrayNode();

        for (ObjectNode op : ops.values()) {
            if (now - op.path("startTimeEpochMilli").asLong() >= OP_MILLIS)
                op.put("status", "COMPLETED");

            res.add(op);
        }

        return res;
    }

    /** Starts a create, restore or delete snapshot operation; answers its id as a JSON string. */
    private Reply snapshotOp(String kind, JsonNode req) {
        UUID opId = UUID.randomUUID();
        ObjectNode op = M.createObjectNode().put("operationId", opId.toString())
            .put("operation", kind.toUpperCase()).put("status", "STARTED")
            .put("startTimeEpochMilli", System.currentTimeMillis());
        String nodeName = nodeName();

        if (kind.equals("create")) {
            String type = req.path("snapshotType").asText("FULL");

            if (!type.equals("FULL") && !type.equals("INCREMENTAL"))
                throw new ProblemEx(400, "Bad Request", "Unknown snapshot type: " + type);

            UUID parent = null;

            if (type.equals("INCREMENTAL")) {
                if (snapshots.isEmpty())
                    throw new ProblemEx(409, "Conflict", "An incremental snapshot needs an earlier snapshot.");

                parent = new ArrayList<>(snapshots.keySet()).get(snapshots.size() - 1);
            }

            UUID snapId = UUID.randomUUID();
            op.put("targetSnapshotId", snapId.toString()).put("parentSnapshotId", parent == null ? null : parent.toString())
                .put("description", type + " snapshot").set("tableNames", req.path("tableNames").isArray()
                    ? req.get("tableNames") : M.createArrayNode());
            if (req.hasNonNull("timestampEpochMilli"))
                op.put("description", type + " snapshot at " + req.get("timestampEpochMilli").asLong());
            snapshots.put(snapId, op);
        }
        else {
            UUID snapId = UUID.fromString(required(req, "snapshotId"));
            ObjectNode snap = snapshots.get(snapId);

            if (snap == null)
                throw new ProblemEx(404, "Not Found", "Snapshot not found: " + snapId);

            op.put("targetSnapshotId", snapId.toString()).put("description", kind + " of snapshot " + snapId)
                .set("tableNames", kind.equals("restore") && req.path("tableNames").size() > 0
                    ? req.get("tableNames") : snap.get("tableNames"));

            if (kind.equals("delete"))
                snapshots.remove(snapId);
        }

        op.put("nodeName", nodeName);
        ops.put(opId, op);

        return json(200, M.getNodeFactory().textNode(opId.toString()));
    }

    /** Creates a stopped replication; answers its info. */
    private Reply createRepl(JsonNode req) {
        String name = required(req, "name");

        if (repls.containsKey(name))
            throw new ProblemEx(409, "Conflict", "Replication already exists: " + name);

        List<String> nodes = strings(req.path("replicationNodes"));
        ObjectNode info = M.createObjectNode().put("name", name)
            .put("sourceClusterName", req.path("sourceClusterName").asText(null));
        info.set("sourceClusterAddresses", req.path("sourceClusterAddresses").isArray()
            ? req.get("sourceClusterAddresses") : M.createArrayNode());
        if (req.hasNonNull("authConfig"))
            info.set("authConfig", M.createObjectNode().put("username", req.get("authConfig").path("username").asText(null)));
        if (req.hasNonNull("sslConfig"))
            info.set("sslConfig", ((ObjectNode)req.get("sslConfig").deepCopy()).without(List.of("keyStorePassword", "trustStorePassword")));
        info.put("workerNodeName", nodes.isEmpty() ? nodeName() : nodes.get(0)).put("status", "STOPPED").put("fstProgress", 0);
        info.putArray("tableStatuses");
        info.putArray("errors");
        repls.put(name, info);

        return json(200, info);
    }

    /** Deletes a replication. */
    private Reply deleteRepl(String name) {
        repl(name);
        repls.remove(name);
        flushPoints.remove(name);

        return new Reply(200, null, new byte[0]);
    }

    /** Starts or stops replicating tables (all of the replication's tables on stop if none given), or sets a flush point. */
    private Reply replAction(String name, String action, JsonNode req) {
        ObjectNode info = repl(name);
        ArrayNode statuses = (ArrayNode)info.get("tableStatuses");

        switch (action) {
            case "start", "stop" -> {
                String status = action.equals("start") ? "REPLICATING" : "STOPPED";
                List<String> tables = strings(req.path("tables"));

                if (tables.isEmpty() && action.equals("start"))
                    throw new ProblemEx(400, "Bad Request", "No tables to replicate.");

                boolean all = tables.isEmpty();
                List<String> unknown = new ArrayList<>(tables);
                statuses.forEach(ts -> unknown.remove(ts.path("table").asText()));

                if (action.equals("stop") && !unknown.isEmpty())
                    throw new ProblemEx(404, "Not Found", "Tables are not replicated by " + name + ": " + unknown);

                for (JsonNode ts : statuses) {
                    if (all || tables.remove(ts.path("table").asText()))
                        ((ObjectNode)ts).put("status", status);
                }

                tables.forEach(t -> statuses.addObject().put("table", t).put("status", status));
                boolean replicating = false;
                for (JsonNode ts : statuses)
                    replicating |= ts.path("status").asText().equals("REPLICATING");
                info.put("status", replicating ? "REPLICATING" : "STOPPED");
                if (replicating)
                    info.put("fstProgress", 100);
            }
            case "flush" -> {
                if (!info.path("status").asText().equals("REPLICATING"))
                    throw new ProblemEx(409, "Conflict", "Replication is not running: " + name);

                flushPoints.put(name, required(req, "flushPoint"));
            }
            default -> {
                return null;
            }
        }

        return new Reply(200, null, new byte[0]);
    }

    /** @return Replication by name; 404 if none. */
    private ObjectNode repl(String name) {
        ObjectNode info = repls.get(name);

        if (info == null)
            throw new ProblemEx(404, "Not Found", "Replication not found: " + name);

        return info;
    }

    /** Throws 404 if the user does not exist. */
    private void userExists(String user) {
        if (!users.containsKey(user))
            throw new ProblemEx(404, "Not Found", "User not found: " + user);
    }

    /** @return Name of the real node (from its node/state), or "node1" if it does not answer. */
    private String nodeName() {
        try {
            HttpResponse<byte[]> res = http.send(HttpRequest.newBuilder(URI.create(target + PFX + "node/state")).build(),
                HttpResponse.BodyHandlers.ofByteArray());

            return M.readTree(res.body()).path("name").asText("node1");
        }
        catch (IOException | InterruptedException | RuntimeException e) {
            return "node1";
        }
    }

    /** Forwards the request to the real node and copies its answer back. */
    private void forward(HttpExchange ex, String method, byte[] body) throws IOException {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(target + ex.getRequestURI().getRawPath()
            + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery())))
            .method(method, body.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        ex.getRequestHeaders().forEach((k, vs) -> {
            if (!RESTRICTED.contains(k.toLowerCase()))
                vs.forEach(v -> req.header(k, v));
        });

        HttpResponse<byte[]> res;

        try {
            res = http.send(req.build(), HttpResponse.BodyHandlers.ofByteArray());
        }
        catch (IOException | InterruptedException | RuntimeException e) {
            send(ex, 502, "application/problem+json", problemBody(502, "Bad Gateway", "Ignite 3 node unreachable: " + e));
            return;
        }

        byte[] resBody = res.body();

        if (product != null && method.equals("GET") && ex.getRequestURI().getPath().equals(PFX + "node/version")
            && res.statusCode() == 200)
            resBody = M.writeValueAsBytes(((ObjectNode)M.readTree(resBody)).put("product", product));

        res.headers().map().forEach((k, vs) -> {
            if (!RESTRICTED.contains(k.toLowerCase()) && !k.startsWith(":"))
                ex.getResponseHeaders().put(k, vs);
        });
        send(ex, res.statusCode(), null, method.equals("HEAD") ? new byte[0] : resBody);
    }

    /** Sends an answer. */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null)
            ex.getResponseHeaders().set("Content-Type", type);

        boolean noBody = body.length == 0 || status == 204 || status == 304 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, noBody ? -1 : body.length);

        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** @return JSON answer. */
    private static Reply json(int status, JsonNode node) {
        try {
            return new Reply(status, "application/json", M.writeValueAsBytes(node));
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return Problem JSON answer. */
    private static Reply problem(int status, String title, String detail) {
        return new Reply(status, "application/problem+json", problemBody(status, title, detail));
    }

    /** @return Problem JSON body. */
    private static byte[] problemBody(int status, String title, String detail) {
        return M.createObjectNode().put("title", title).put("status", status).put("detail", detail).toString()
            .getBytes(StandardCharsets.UTF_8);
    }

    /** @return Parsed JSON body; 400 if it is not JSON. */
    private static JsonNode tree(byte[] body) {
        try {
            return body.length == 0 ? M.nullNode() : M.readTree(body);
        }
        catch (IOException e) {
            throw new ProblemEx(400, "Bad Request", "Body is not JSON: " + e.getMessage());
        }
    }

    /** @return Text field; 400 if missing. */
    private static String required(JsonNode req, String field) {
        if (!req.hasNonNull(field) || req.get(field).asText().isEmpty())
            throw new ProblemEx(400, "Bad Request", "Missing field: " + field);

        return req.get(field).asText();
    }

    /** @return Strings of a JSON array (empty if absent). */
    private static List<String> strings(JsonNode arr) {
        List<String> res = new ArrayList<>();
        arr.forEach(n -> res.add(n.asText()));

        return res;
    }
}
