/*
 * Receives action requests over a STOMP subscription, replays each one in-process as an HTTP call
 * against the application's own gateway API, and sends the resulting status and body back over the
 * same WebSocket client as an ActionResponse. subscribe hands each message to an executor, so
 * executeAction runs off the delivering thread. initMockClient runs after injection via
 * PostConstruct and must have set mockClient before any request is executed. URLs whose path
 * climbs with ".." segments are answered with 400 instead of being executed.
 */
package org.renvano.gmc.connector.ignite3.service.action;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.api.client.connector.ignite3.message.ActionRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.ActionResponse;
import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.connector.ignite3.transport.ControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.utils.StompDestinationsUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.test.web.reactive.server.FluxExchangeResult;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.test.web.servlet.client.MockMvcWebTestClient;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.util.UriUtils;

@Component
@RequiredArgsConstructor
public class ActionService {

    /**
     * Used both to register the request subscription and to carry every response back.
     */
    private final ControlCenterWsClient wsClient;
    @Qualifier("actionExecutorService")
    private final ExecutorService executorSrvc;
    private final WebApplicationContext context;

    /**
     * Null until initMockClient runs.
     */
    private WebTestClient mockClient;

    @PostConstruct
    public void initMockClient() {
        // Bound to the application context, so requests are dispatched through MockMvc without
        // opening a network socket.
        mockClient = MockMvcWebTestClient
            .bindToApplicationContext(context)
            .configureClient()
            .build();
    }

    public void subscribe() {
        // Each payload is cast to ActionRequest and executed on executorSrvc.
        wsClient.subscribeWithSession(
            StompDestinationPatterns.withTopicPrefix("/connector/cluster/action/request"),
            (headers, req) -> executorSrvc.execute(() -> executeAction((ActionRequest) req)),
            ActionRequest.class
        );
    }

    /** Replays the requested call against the local gateway API and sends the result back. */
    private void executeAction(ActionRequest request) {
        if (!isWithinGatewayApi(request.methodUrl())) {
            // The rejection keeps the request's id and backendId, so the reply can be matched to
            // its request.
            wsClient.send(
                StompDestinationsUtils.buildActionResponse(),
                new ActionResponse(request.id(), request.backendId(), HttpStatus.BAD_REQUEST.value(), null)
            );

            return;
        }

        // The URL is appended to a fixed prefix, e.g. "cluster/nodes" becomes
        // "/gateway/ignite3/api/v1/cluster/nodes"; the JSON Content-Type is added after the
        // caller's headers.
        final WebTestClient.RequestBodySpec mockRequest = mockClient.method(HttpMethod.valueOf(request.methodName()))
            .uri("/gateway/ignite3/api/v1/" + request.methodUrl())
            .headers(headers -> request.headers().forEach(headers::add))
            .headers(headers -> headers.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE));

        if (request.body() != null) {
            mockRequest.bodyValue(request.body());
        }

        final FluxExchangeResult<String> httpResponse = mockRequest.exchange()
            .returnResult(String.class);

        final ActionResponse actionResponse = new ActionResponse(
            request.id(),
            request.backendId(),
            httpResponse.getStatus().value(),
            httpResponse.getResponseBody().blockFirst()
        );

        wsClient.send(StompDestinationsUtils.buildActionResponse(), actionResponse);
    }

    /** Checks that the path part of the given URL has no parent-directory segments. */
    private static boolean isWithinGatewayApi(String methodUrl) {
        if (methodUrl == null) {
            return true;
        }

        String path = methodUrl;
        int end = path.length();
        // Only the path is checked, so the query and fragment are cut at whichever comes first:
        // "a/b?x=..#y" becomes "a/b".
        int query = path.indexOf('?');
        int fragment = path.indexOf('#');

        if (query >= 0) {
            end = Math.min(end, query);
        }

        if (fragment >= 0) {
            end = Math.min(end, fragment);
        }

        path = path.substring(0, end);

        String decoded;

        try {
            // Decoding first exposes encoded forms such as "%2e%2e"; a malformed escape makes
            // decode throw, and the URL is rejected.
            decoded = UriUtils.decode(path, StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e) {
            return false;
        }

        // Backslashes count as separators and matrix parameters after ';' are ignored, so
        // "a\..;x\b" yields segment "..", which returns false.
        for (String segment : decoded.replace('\\', '/').split("/")) {
            int semi = segment.indexOf(';');
            String name = semi >= 0 ? segment.substring(0, semi) : segment;

            if ("..".equals(name.trim())) {
                return false;
            }
        }

        return true;
    }
}
