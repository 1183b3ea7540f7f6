package org.renvano.gmc.connector.ignite3.action.service;

import jakarta.annotation.PostConstruct;

import java.util.concurrent.ExecutorService;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.api.client.connector.ignite3.message.ActionRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.ActionResponse;
import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.connector.client.util.StompDestinationsUtils;
import org.renvano.gmc.connector.client.ws.ControlCenterWsClient;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.test.web.servlet.client.MockMvcWebTestClient;
import org.springframework.web.context.WebApplicationContext;

/**
 * Subscribes to the action topic and executes incoming actions.
 * When executing the action, an HTTP request to this connector is emulated.
 * At the end of execution, the Response object is generated and sent in the response topic
 */
@Component
@RequiredArgsConstructor
public class ConnectorActionService {
    /** Control Center WebSocket client */
    private final ControlCenterWsClient wsClient;

    /** Action executor service. */
    private final @Qualifier("actionExecutorService") ExecutorService executorSrvc;

    /** Application context. */
    private final WebApplicationContext context;

    /** Mock test client to handle backend actions */
    private WebTestClient mockClient;

    @PostConstruct
    public void initMockClient() {
        mockClient = MockMvcWebTestClient
            .bindToApplicationContext(context)
            .configureClient()
            .build();
    }

    /** Subscribes to the action topic and executes incoming actions */
    public void subscribe() {
        wsClient.subscribeWithSession(
            StompDestinationPatterns.withTopicPrefix("/connector/cluster/action/request"),
            (headers, req) -> executorSrvc.execute(() -> executeAction((ActionRequest)req)),
            ActionRequest.class
        );
    }

    /**
     * Executes the action and notify backend about result.
     * @param request Incoming action request.
     */
    private void executeAction(ActionRequest request) {
        WebTestClient.RequestBodySpec mockRequest = mockClient
            .method(HttpMethod.valueOf(request.methodName()))
            .uri("/gateway/ignite3/api/v1/" + request.methodUrl())
            .headers(headers -> request.headers().forEach(headers::add))
            .headers(headers -> headers.add("Content-Type", "application/json"));

        if (request.body() != null)
            mockRequest.bodyValue(request.body());

        var httpResponse = mockRequest
            .exchange()
            .returnResult(String.class);

        var actionResponse = new ActionResponse(
            request.id(),
            request.backendId(),
            httpResponse.getStatus().value(),
            httpResponse.getResponseBody().blockFirst()
        );

        wsClient.send(StompDestinationsUtils.buildActionResponse(), actionResponse);
    }
}
