package org.renvano.gmc.oidc;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.renvano.gmc.AbstractAppTest;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.service.IgniteAccountDetailsService;
import org.renvano.gmc.web.security.oidc.OidcTokenProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.security.oauth2.server.servlet.OAuth2AuthorizationServerAutoConfiguration;
import org.springframework.boot.autoconfigure.security.oauth2.server.servlet.OAuth2AuthorizationServerJwtAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.oauth2.core.oidc.endpoint.OidcParameterNames;
import org.springframework.security.oauth2.server.authorization.token.JwtEncodingContext;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenCustomizer;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * OpenID Connect sign-in through the authorization-code flow against a provider stand-in (Spring Authorization
 * Server started in this JVM). Runs in its own JVM: other settings, so another program.
 */
class OidcSignInTest extends AbstractAppTest {
    /** Suffix of the provider's user names (new per run: the program's store outlives it). */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    /** E-mail domain of the provider's users. */
    private static final String DOMAIN = "@idp.test";

    /** Stored accounts. */
    @Autowired
    private IgniteAccountDetailsService accounts;

    /** Access tokens of the sessions (passed on to clusters). */
    @Autowired
    private OidcTokenProvider tokens;

    /** Starts the provider and points the program at it. */
    @DynamicPropertySource
    static void provider(DynamicPropertyRegistry reg) {
        ServletWebServerApplicationContext idp = (ServletWebServerApplicationContext)new SpringApplicationBuilder(Provider.class)
            .properties(Map.of(
                "server.port", "0",
                "server.servlet.register-default-servlet", "true",
                "spring.main.banner-mode", "off",
                "spring.config.location", "optional:file:/nonexistent/",
                "spring.security.oauth2.authorizationserver.client.gmc.registration.client-id", "gmc",
                "spring.security.oauth2.authorizationserver.client.gmc.registration.client-secret", "{noop}secret",
                "spring.security.oauth2.authorizationserver.client.gmc.registration.client-authentication-methods", "client_secret_basic",
                "spring.security.oauth2.authorizationserver.client.gmc.registration.authorization-grant-types", "authorization_code,refresh_token",
                "spring.security.oauth2.authorizationserver.client.gmc.registration.redirect-uris", "http://127.0.0.1/login/oauth2/code/idp",
                "spring.security.oauth2.authorizationserver.client.gmc.registration.scopes", "openid,profile,email"))
            .run();

        String pfx = "spring.security.oauth2.client.";

        reg.add(pfx + "provider.idp.issuer-uri", () -> "http://localhost:" + idp.getWebServer().getPort());
        reg.add(pfx + "registration.idp.client-id", () -> "gmc");
        reg.add(pfx + "registration.idp.client-secret", () -> "secret");
        reg.add(pfx + "registration.idp.scope", () -> "openid,profile,email");
        reg.add("account.oidc.rbac.enabled", () -> "true");
    }

    /**
     * A provider user signs in: the account with the user's e-mail gets linked and the admin role of the claim, which the
     * admin's update does not change; a user without a role claim is registered, locked and refused; form sign-in
     * still works.
     */
    @Test
    void providerUserSignsIn() throws Exception {
        Browser admin = signIn(ADMIN, PWD);
        assertThat(admin.status).isEqualTo(200);
        assertThat(admin.json("PUT", "/api/v1/admin/users", "{\"email\":\"alice" + RUN + DOMAIN + "\",\"password\":\"" + PWD +
            "\",\"firstName\":\"Alice\",\"lastName\":\"Smith\"}")
            .statusCode()).isEqualTo(200);
        UUID aliceId = accounts.loadUserByUsername("alice" + RUN + DOMAIN).getId();

        Flow alice = new Flow();
        assertThat(alice.signIn("alice" + RUN).statusCode()).isEqualTo(302);
        assertThat(alice.send("POST", "/api/v1/admin/list", "{}").body()).contains("\"email\":\"alice" + RUN + DOMAIN + "\"");

        Account stored = accounts.loadUserByUsername("alice" + RUN + DOMAIN);
        assertThat(stored.getId()).isEqualTo(aliceId);
        assertThat(stored.isAdmin()).isTrue();
        assertThat(accounts.hasAttachedOidcProvider(aliceId)).isTrue();
        assertThat(tokens.getAccessToken(new String(Base64.getDecoder().decode(alice.cookie("SESSION"))))).isNotNull();
        assertThat(admin.json("PATCH", "/api/v1/admin/users/" + aliceId, "{\"admin\":false}").statusCode()).isGreaterThanOrEqualTo(400);
        assertThat(accounts.loadUserByUsername("alice" + RUN + DOMAIN).isAdmin()).isTrue();

        Flow bob = new Flow();
        assertThat(bob.signIn("bob" + RUN).statusCode()).isEqualTo(401);
        assertThat(bob.send("POST", "/api/v1/admin/list", "{}").statusCode()).isEqualTo(401);
        assertThat(accounts.loadUserByUsername("bob" + RUN + DOMAIN).isLocked()).isTrue();
    }

    /** A browser going through the provider's sign-in (the program at 127.0.0.1, the provider at localhost). */
    private class Flow {
        /** Cookies. */
        private final CookieManager cookies = new CookieManager();

        /** Client. */
        private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();

        /** @return Response of the program to the provider's redirect back (after the provider's login form). */
        HttpResponse<String> signIn(String user) throws Exception {
            HttpResponse<String> res = follow(get("http://127.0.0.1:" + port + "/oauth2/authorization/idp"));
            Matcher csrf = Pattern.compile("name=\"_csrf\" type=\"hidden\" value=\"([^\"]+)\"").matcher(res.body());
            assertThat(csrf.find()).isTrue();

            return follow(HttpRequest.newBuilder(res.uri().resolve("/login")).header("Accept", "text/html")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=" + user + "&password=pass&_csrf=" + csrf.group(1))));
        }

        /** Follows redirects up to the program's answer to the redirect back from the provider. */
        private HttpResponse<String> follow(HttpRequest.Builder req) throws Exception {
            HttpResponse<String> res = client.send(req.build(), HttpResponse.BodyHandlers.ofString());

            while (res.statusCode() == 302 && !res.uri().getPath().startsWith("/login/oauth2/code/"))
                res = client.send(get(res.uri().resolve(res.headers().firstValue("Location").orElseThrow()).toString()).build(),
                    HttpResponse.BodyHandlers.ofString());

            return res;
        }

        /** @return GET request as a browser sends it. */
        private HttpRequest.Builder get(String uri) {
            return HttpRequest.newBuilder(URI.create(uri)).header("Accept", "text/html");
        }

        /** @return Value of the program's cookie. */
        String cookie(String name) {
            return cookies.getCookieStore().get(URI.create("http://127.0.0.1:" + port)).stream()
                .filter(c -> c.getName().equals(name)).map(HttpCookie::getValue).findFirst().orElseThrow();
        }

        /** Sends JSON to the program with the CSRF header. */
        HttpResponse<String> send(String method, String path, String json) throws Exception {
            client.send(get("http://127.0.0.1:" + port + "/actuator/health").build(), HttpResponse.BodyHandlers.discarding());

            return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json").header("X-XSRF-TOKEN", cookie("XSRF-TOKEN"))
                .method(method, HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
        }
    }

    /** The provider stand-in: users alice and bob (password "pass"), e-mail and role claim (alice: admin, bob: none)
     * in the ID token. */
    @Configuration
    @ImportAutoConfiguration({ServletWebServerFactoryAutoConfiguration.class, SecurityAutoConfiguration.class,
        OAuth2AuthorizationServerAutoConfiguration.class, OAuth2AuthorizationServerJwtAutoConfiguration.class})
    static class Provider {
        /** @return Users. */
        @Bean
        InMemoryUserDetailsManager users() {
            return new InMemoryUserDetailsManager(User.withUsername("alice" + RUN).password("{noop}pass").build(),
                User.withUsername("bob" + RUN).password("{noop}pass").build());
        }

        /** @return Claims of the ID token. */
        @Bean
        OAuth2TokenCustomizer<JwtEncodingContext> claims() {
            return ctx -> {
                String name = ctx.getPrincipal().getName();

                if (OidcParameterNames.ID_TOKEN.equals(ctx.getTokenType().getValue())) {
                    ctx.getClaims().claim("email", name + DOMAIN).claim("given_name", name);

                    if (name.startsWith("alice"))
                        ctx.getClaims().claim("cc-role", "admin");
                }
            };
        }
    }
}
