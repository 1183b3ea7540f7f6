/*
 * Integration tests that drive the admin user endpoints over HTTP as a signed-in admin. They check
 * each effect through the admin list and through fresh sign-ins. The user helper fetches the whole
 * list again on each call, so every assertion sees the stored state rather than an earlier
 * response. Accounts are created with addresses from newEmail.
 */
package org.renvano.gmc.account;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.renvano.gmc.AbstractAppTest;

/** User administration by an admin, and the sign-in rules it rests on. */
class AdminUsersTest extends AbstractAppTest {
    /** JSON. */
    private final ObjectMapper json = new ObjectMapper();

    /** Register, list, update, toggle admin, delete; the new user can sign in until deleted. */
    @Test
    void adminManagesUsers() throws Exception {
        Browser admin = signIn(ADMIN, PWD);
        String email = newEmail();

        assertThat(admin.json("PUT", "/api/v1/admin/users",
            "{\"email\":\"" + email + "\",\"password\":\"" + PWD + "\",\"firstName\":\"Ann\",\"lastName\":\"Lee\"}")
            .statusCode()).isEqualTo(200);

        // The id is taken from the listing because the body of the PUT response is not read.
        UUID id = UUID.fromString(user(admin, email).get("id").asText());

        assertThat(admin.json("PATCH", "/api/v1/admin/users/" + id, "{\"firstName\":\"Anna\"}").statusCode()).isEqualTo(200);
        assertThat(admin.json("POST", "/api/v1/admin/toggle", "{\"id\":\"" + id + "\",\"admin\":true}").statusCode()).isEqualTo(200);

        JsonNode user = user(admin, email);
        assertThat(user.get("firstName").asText()).isEqualTo("Anna");
        assertThat(user.get("admin").asBoolean()).isTrue();
        // The new account signs in after it was renamed and made an admin, so neither change broke
        // its credentials.
        assertThat(signIn(email, PWD).status).isEqualTo(200);

        assertThat(admin.send("DELETE", "/api/v1/admin/users/" + id, null, null).statusCode()).isEqualTo(200);
        // Deletion is checked both ways: the account leaves the list, and its password no longer
        // signs in (401).
        assertThat(user(admin, email)).isNull();
        assertThat(signIn(email, PWD).status).isEqualTo(401);
    }

    /** An admin cannot revoke his own admin rights. */
    @Test
    void selfRevokeRefused() throws Exception {
        Browser admin = signIn(ADMIN, PWD);
        String id = user(admin, ADMIN).get("id").asText();

        HttpResponse<String> res = admin.json("POST", "/api/v1/admin/toggle", "{\"id\":\"" + id + "\",\"admin\":false}");

        // Any status from 400 up counts as a refusal. The unchanged admin flag checked below
        // proves the request had no effect.
        assertThat(res.statusCode()).isGreaterThanOrEqualTo(400);
        assertThat(res.body()).containsIgnoringCase("revoke admin rights");
        assertThat(user(admin, ADMIN).get("admin").asBoolean()).isTrue();
    }

    /** Bulk CSV import registers the good rows and reports the bad one. */
    @Test
    void bulkImportReportsFailedRow() throws Exception {
        Browser admin = signIn(ADMIN, PWD);
        String good = newEmail();
        // Two data rows follow the header. The first is valid and the second has an address that
        // is no e-mail, so the report should count one of each and name only the bad row.
        String csv = "email,password,firstName,lastName,company,country\n" +
            good + "," + PWD + ",Good,Row,Acme,NL\n" +
            "not-an-email," + PWD + ",Bad,Row,Acme,NL\n";
        String boundary = "b" + UUID.randomUUID();
        // This is a hand-built multipart body with a single part named file, framed by a random
        // boundary that the Content-Type value repeats.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"users.csv\"\r\n" +
            "Content-Type: text/csv\r\n\r\n" + csv + "\r\n--" + boundary + "--\r\n";

        HttpResponse<String> res = admin.send("PUT", "/api/v1/admin/users/bulk",
            "multipart/form-data; boundary=" + boundary, body);

        assertThat(res.statusCode()).isEqualTo(201);
        JsonNode rep = json.readTree(res.body());
        assertThat(rep.get("registered").asInt()).isEqualTo(1);
        assertThat(rep.get("failed").asInt()).isEqualTo(1);
        assertThat(rep.get("failUsers").asText()).contains("not-an-email").doesNotContain(good);
        assertThat(user(admin, good)).isNotNull();
    }

    /** A wrong password is refused; a signed-in non-admin gets 403 on the admin routes. */
    @Test
    void signInRules() {
        assertThat(signIn(ADMIN, "wrong").status).isEqualTo(401);

        Browser anonymous = new Browser();
        anonymous.send("GET", "/actuator/health", null, null);
        // Without a sign-in, an admin route answers 401. A signed-in account without admin rights
        // gets 403 below, so the two refusals stay distinct.
        assertThat(anonymous.json("POST", "/api/v1/admin/list", "{}").statusCode()).isEqualTo(401);

        Browser admin = signIn(ADMIN, PWD);
        String email = newEmail();
        // The account is registered with only an e-mail and a password. Its status is not
        // asserted, because the successful sign-in below shows it exists.
        admin.json("PUT", "/api/v1/admin/users", "{\"email\":\"" + email + "\",\"password\":\"" + PWD + "\"}");

        Browser user = signIn(email, PWD);
        assertThat(user.status).isEqualTo(200);
        assertThat(user.json("POST", "/api/v1/admin/list", "{}").statusCode()).isEqualTo(403);
    }

    /** @return The listed account with this e-mail, or {@code null}. */
    private JsonNode user(Browser admin, String email) throws Exception {
        // Scans the whole list in order and returns the first entry whose e-mail matches. It
        // returns null when none does, which the deletion check relies on.
        for (JsonNode u : json.readTree(admin.json("POST", "/api/v1/admin/list", "{}").body())) {
            if (email.equals(u.get("email").asText()))
                return u;
        }

        return null;
    }
}
