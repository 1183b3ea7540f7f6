package org.renvano.gmc.connector.ignite3.service.action;

import jakarta.annotation.PostConstruct;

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
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.test.web.reactive.server.FluxExchangeResult;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.test.web.servlet.client.MockMvcWebTestClient;
import org.springframework.web.context.WebApplicationContext;

/**
 * Service responsible for subscribing and handling cluster actions.
 */
@Component
@RequiredArgsConstructor
public class ConnectorActionsService {
    /** {@link ControlCenterWsClient}. */
    private final ControlCenterWsClient wsClient;
    
    /** Executor service. */
    @Qualifier("actionExecutorService")
    private final ExecutorService executorSrvc;
    
    /** Web application context. */
    private final WebApplicationContext context;
    
    /** Mock gateway client. */
    private WebTestClient mockClient;
    
    /**
     * Initializes the state of the mock gateway client using the application context.
     */
    @PostConstruct
    public void initMockClient() {
        this.mockClient = MockMvcWebTestClient.bindToApplicationContext(context).configureClient().build();
    }
    
    /**
     * Subscribes to action requests from the RenvaNo Control Center.
     * When an {@code ActionRequest} is received a {@code Runnable} for handling it is submitted to the
     * {@link #executorSrvc} and execution is continued.
     */
    public void subscribe() {
        wsClient.subscribeWithSession(
            StompDestinationPatterns.withTopicPrefix("/connector/cluster/action/request"),
            (headers, req) -> executorSrvc.execute(() -> executeAction((ActionRequest)req)),
            ActionRequest.class
        );
    }
    
    /**
     * Executes the action request that was received from the RenvaNo Control Center.
     * <p>
     * Creates a mock request to the Gateway that will be handled based on the action method name and url specified
     * in the {@param request}. Sends an {@link ActionResponse} to the exchange endpoint in the RenvaNo Control Center.
     * <p>
     * The {@link ActionResponse} will contain info about the HTTP response.
     */
    private void executeAction(ActionRequest request) {
        WebTestClient.RequestBodySpec mockRequest = mockClient
            .method(HttpMethod.valueOf(request.methodName()))
            .uri("/gateway/ignite3/api/v1/" + request.methodUrl())
            .headers(httpHeaders -> request.headers().forEach(httpHeaders::add))
            .headers(httpHeaders ->
                httpHeaders.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON.toString()));
        
        if (request.body() != null)
            mockRequest.bodyValue(request.body());
        
        FluxExchangeResult<String> httpResponse = mockRequest.exchange().returnResult(String.class);
        
        var actionResponse = new ActionResponse(
            request.id(),
            request.backendId(),
            httpResponse.getStatus().value(),
            httpResponse.getResponseBody().blockFirst());
        
        wsClient.send(StompDestinationsUtils.buildActionResponse(), actionResponse);
    }
}
