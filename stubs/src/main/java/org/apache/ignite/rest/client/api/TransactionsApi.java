/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * transactions API (paths of the Apache Ignite 3.1.0 REST API).
 */
package org.apache.ignite.rest.client.api;

import java.util.UUID;

import org.apache.ignite.rest.client.invoker.ApiClient;
import org.springframework.http.HttpMethod;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Transactions in progress.
 */
public class TransactionsApi {
  /** Invoker. */
  private final ApiClient apiClient;

  /**
   * @param apiClient Invoker.
   */
  public TransactionsApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /**
   * {@code DELETE /management/v1/transactions/{transactionId}}: kills the transaction.
   *
   * @param transactionId Transaction id.
   * @return Response spec for the caller to handle statuses.
   */
  public WebClient.ResponseSpec killTransactionWithResponseSpec(UUID transactionId) {
    return apiClient.request(HttpMethod.DELETE, "/management/v1/transactions/{transactionId}", transactionId)
        .retrieve();
  }
}
