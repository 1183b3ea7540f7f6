package org.renvano.gmc;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import org.renvano.gmc.notification.NotificationApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Starts the whole program once (one shared context: one embedded Ignite node per JVM) and talks to it over HTTP
 * as a browser does: session cookie, CSRF token from the XSRF-TOKEN cookie.
 */
@SpringBootTest(classes = NotificationApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = {
        "control.work-dir=${test.work-dir:target/test-work}",
        "control.discovery-port=${test.discovery-port:47500}",
        "account.admin.email=" + AbstractAppTest.ADMIN,
        "account.admin.password=" + AbstractAppTest.PWD,
        "control.features[0].name=" + AbstractAppTest.FEATURE,
        "control.features[0].status=ACTIVE_PARTIALLY",
        "spring.mail.host=127.0.0.1",
        "spring.mail.port=${test.smtp-port:3025}",
        "spring.mail.properties.mail.from=control-center@test.local",
        // The OIDC test's provider stand-in is on the test class path; the program itself is no provider.
        "spring.autoconfigure.exclude=org.springframework.boot.autoconfigure.security.oauth2.server.servlet.OAuth2AuthorizationServerAutoConfiguration,org.springframework.boot.autoconfigure.security.oauth2.server.servlet.OAuth2AuthorizationServerJwtAutoConfiguration",
        "nexmo.creds.api-key=test-key",
        "nexmo.creds.api-secret=test-secret",
        "nexmo.creds.from=GMC",
        "nexmo.base-url=http://127.0.0.1:${test.vonage-port:3026}"
    })
public abstract class AbstractAppTest {
    /** Admin e-mail (the first admin comes from the settings). */
    protected static final String ADMIN = "admin@test.local";

    /** Password of the admin and of the users the tests create. */
    protected static final String PWD = "Passw0rd!";

    /** Feature that users can be whitelisted for. */
    protected static final String FEATURE = "sql-editor";

    /** SMTP server the program sends its mails to (started before the program). */
    protected static GreenMail smtp = startSmtp();

    /** HTTP port of the program. */
    @LocalServerPort
    protected int port;

    /** @return Started SMTP server on {@code test.smtp-port}. */
    protected static GreenMail startSmtp() {
        GreenMail gm = new GreenMail(new ServerSetup(Integer.getInteger("test.smtp-port", 3025), "127.0.0.1",
            ServerSetup.PROTOCOL_SMTP)).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

        gm.start();

        return gm;
    }

    /** @return New unique e-mail. */
    protected static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@test.local";
    }

    /** @return Browser session signed in as the given account (status of the sign-in in {@link Browser#status}). */
    protected Browser signIn(String email, String pwd) {
        Browser b = new Browser();

        b.status = b.send("GET", "/actuator/health", null, null).statusCode();
        b.status = b.send("POST", "/api/v1/login", "application/x-www-form-urlencoded",
            "username=" + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&password=" +
                URLEncoder.encode(pwd, StandardCharsets.UTF_8)).statusCode();

        return b;
    }

    /** @return STOMP session of a browser signed in as the given account. */
    protected Stomp browserStomp(String email, String pwd) throws Exception {
        Browser b = signIn(email, pwd);
        String cookies = b.cookies.getCookieStore().getCookies().stream().map(HttpCookie::toString)
            .collect(Collectors.joining("; "));

        return Stomp.connect(port, "/browsers", Map.of("Cookie", cookies));
    }

    /** A browser: cookies and CSRF header. */
    public class Browser {
        /** Cookies. */
        private final CookieManager cookies = new CookieManager();

        /** Client. */
        private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();

        /** Status of the last sign-in. */
        public int status;

        /** Sends a request and returns the response. */
        public HttpResponse<String> send(String method, String path, String contentType, String body) {
            HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));

            if (contentType != null)
                req.header("Content-Type", contentType);

            cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("XSRF-TOKEN"))
                .map(HttpCookie::getValue).findFirst().ifPresent(tok -> req.header("X-XSRF-TOKEN", tok));

            try {
                return client.send(req.build(), HttpResponse.BodyHandlers.ofString());
            }
            catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Sends JSON. */
        public HttpResponse<String> json(String method, String path, String json) {
            return send(method, path, "application/json", json);
        }
    }
}
