/*
 * Exercises the saved-query REST routes through signed-in Browser sessions from
 * AbstractResourceTest. Request bodies are hand-built JSON strings, and responses are parsed with
 * a Jackson ObjectMapper. The type field ("SqlQuery" or "ScanQuery") selects the query kind, each
 * with its own fields. Query ids are random UUIDs. The first two tests sign in newly registered
 * users, so any list a user reads holds only the queries that test saved.
 */
package org.renvano.gmc.resource;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

/** The per-user library of saved SQL and scan queries. */
class SavedQueryTest extends AbstractResourceTest {
    /** JSON. */
    private final ObjectMapper json = new ObjectMapper();

    /** Save an SQL and a scan query, list, rename/update one (creation time kept), read, delete. */
    @Test
    void queriesSavedUpdatedDeleted() throws Exception {
        Browser b = signIn(newUser(), PWD);
        UUID sql = UUID.randomUUID();
        UUID scan = UUID.randomUUID();

        assertThat(b.json("PUT", "/api/v1/query", "{\"type\":\"SqlQuery\",\"id\":\"" + sql +
            "\",\"name\":\"q1\",\"query\":\"select 1\",\"parameters\":{\"a\":1},\"lazy\":true}").statusCode()).isEqualTo(200);
        assertThat(b.json("PUT", "/api/v1/query", "{\"type\":\"ScanQuery\",\"id\":\"" + scan +
            "\",\"name\":\"s1\",\"cacheName\":\"c\",\"partition\":3}").statusCode()).isEqualTo(200);

        JsonNode list = json.readTree(b.send("GET", "/api/v1/queries", null, null).body());
        // The test expects the scan query first even though it was saved second, so index 0 is the
        // scan query and index 1 the SQL query; the next two lines rely on that order.
        assertThat(list.findValuesAsText("type")).containsExactly("ScanQuery", "SqlQuery");
        assertThat(list.get(0).get("partition").asInt()).isEqualTo(3);
        // The SQL query's creation time is kept to check that the later PATCH leaves it unchanged.
        long created = list.get(1).get("createdAt").asLong();

        // The short pause lets the clock move, so that updatedAt can be strictly greater than
        // createdAt.
        Thread.sleep(5);
        // The PATCH body carries no id; the query is picked by the id in the path.
        assertThat(b.json("PATCH", "/api/v1/query/" + sql,
            "{\"type\":\"SqlQuery\",\"name\":\"q2\",\"query\":\"select 2\"}").statusCode()).isEqualTo(200);

        JsonNode q = json.readTree(b.send("GET", "/api/v1/query/" + sql, null, null).body());
        assertThat(q.get("name").asText()).isEqualTo("q2");
        assertThat(q.get("query").asText()).isEqualTo("select 2");
        // Renaming and changing the text must not reset the creation time.
        assertThat(q.get("createdAt").asLong()).isEqualTo(created);
        assertThat(q.get("updatedAt").asLong()).isGreaterThan(created);

        assertThat(b.send("DELETE", "/api/v1/query/" + scan, null, null).statusCode()).isEqualTo(200);
        // After deleting the scan query, only the SQL query's id remains in the user's list.
        assertThat(json.readTree(b.send("GET", "/api/v1/queries", null, null).body()).findValuesAsText("id"))
            .containsExactly(sql.toString());
    }

    /** Another user neither sees nor changes nor deletes the query; a query id cannot be saved twice. */
    @Test
    void queriesArePerUser() throws Exception {
        Browser owner = signIn(newUser(), PWD);
        Browser other = signIn(newUser(), PWD);
        UUID id = UUID.randomUUID();
        String body = "{\"type\":\"SqlQuery\",\"id\":\"" + id + "\",\"name\":\"q\",\"query\":\"select 1\"}";

        assertThat(owner.json("PUT", "/api/v1/query", body).statusCode()).isEqualTo(200);
        // Saving the same id a second time is refused, even by its owner.
        assertThat(owner.json("PUT", "/api/v1/query", body).body()).contains("Query already exists");

        // The other user's list is empty, because lists are scoped to the signed-in user.
        assertThat(other.send("GET", "/api/v1/queries", null, null).body()).isEqualTo("[]");
        assertThat(other.send("GET", "/api/v1/query/" + id, null, null).body()).contains("Query not found");
        // This check is on the 500 status, not on a "Query not found" body like the GET and DELETE
        // checks.
        assertThat(other.json("PATCH", "/api/v1/query/" + id, "{\"type\":\"SqlQuery\",\"name\":\"x\",\"query\":\"select 2\"}").statusCode())
            .isEqualTo(500);
        assertThat(other.send("DELETE", "/api/v1/query/" + id, null, null).body()).contains("Query not found");
        // Reading as the owner proves that the other user's PATCH and DELETE left the query named
        // "q".
        assertThat(json.readTree(owner.send("GET", "/api/v1/query/" + id, null, null).body()).get("name").asText())
            .isEqualTo("q");
    }

    /** A query without a name is refused by validation. */
    @Test
    void nameRequired() {
        HttpResponse<String> res = signIn(ADMIN, PWD).json("PUT", "/api/v1/query",
            "{\"type\":\"SqlQuery\",\"id\":\"" + UUID.randomUUID() + "\",\"query\":\"select 1\"}");

        // The body has every field but name, so the 400 comes from the missing name alone.
        assertThat(res.statusCode()).isEqualTo(400);
    }
}
