/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * the invoker shared by all APIs.
 */
package org.apache.ignite.rest.client.invoker;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import jakarta.annotation.Nullable;

import java.text.DateFormat;
import java.util.Collection;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Holds the {@link WebClient}, the base path of the node's REST endpoint and the default (authentication) headers,
 * and starts the requests of the APIs.
 */
public class ApiClient {
  /** Web client that performs the requests. */
  private final WebClient webClient;

  /** Base path of the REST endpoint, e.g. {@code http://localhost:10300}. */
  private String basePath = "http://localhost:10300";

  /** Headers sent with every request (e.g. {@code Authorization}). */
  private final HttpHeaders defaultHeaders = new HttpHeaders();

  /**
   * @param webClient Web client that performs the requests.
   */
  public ApiClient(WebClient webClient) {
    this.webClient = webClient;
  }

  /**
   * Creates the object mapper for the models: ISO dates, java.time support, unknown properties ignored,
   * null properties left out.
   *
   * @param dateFormat Date format for {@link java.util.Date} values, {@code null} for the default.
   */
  public static ObjectMapper createDefaultObjectMapper(@Nullable DateFormat dateFormat) {
    ObjectMapper mapper = new ObjectMapper();

    if (dateFormat != null)
      mapper.setDateFormat(dateFormat);

    mapper.registerModule(new JavaTimeModule());
    mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    mapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);

    return mapper;
  }

  /**
   * @param basePath Base path of the REST endpoint.
   * @return This client.
   */
  public ApiClient setBasePath(String basePath) {
    this.basePath = basePath;
    return this;
  }

  /**
   * Adds a header sent with every request, replacing a previous value; a {@code null} value sends no header.
   *
   * @param name Header name.
   * @param value Header value.
   * @return This client.
   */
  public ApiClient addDefaultHeader(String name, @Nullable String value) {
    defaultHeaders.remove(name);

    if (value != null)
      defaultHeaders.add(name, value);

    return this;
  }

  /**
   * Starts a request accepting JSON (and problem JSON for errors).
   *
   * @param method HTTP method.
   * @param path Path template relative to the base path, e.g. {@code /management/v1/users/{username}}.
   * @param query Query parameters, may be {@code null}.
   * @param pathVars Values of the path template variables (encoded here).
   * @return Request spec with the default headers.
   */
  public WebClient.RequestBodySpec request(HttpMethod method, String path, @Nullable MultiValueMap<String, String> query,
      Object... pathVars) {
    UriComponentsBuilder uri = UriComponentsBuilder.fromUriString(basePath).path(path);

    if (query != null)
      uri.queryParams(query);

    return webClient.method(method)
        .uri(uri.encode().buildAndExpand(pathVars).toUri())
        .headers(hdrs -> hdrs.addAll(defaultHeaders))
        .accept(MediaType.APPLICATION_JSON, MediaType.APPLICATION_PROBLEM_JSON);
  }

  /**
   * Starts a request without query parameters.
   *
   * @see #request(HttpMethod, String, MultiValueMap, Object...)
   */
  public WebClient.RequestBodySpec request(HttpMethod method, String path, Object... pathVars) {
    return request(method, path, null, pathVars);
  }

  /**
   * Adds a multi-valued query parameter ({@code name=a&name=b}); {@code null} or empty values add nothing.
   *
   * @param query Query parameters to add to.
   * @param name Parameter name.
   * @param values Parameter values.
   * @return The query parameters.
   */
  public static MultiValueMap<String, String> addQuery(MultiValueMap<String, String> query, String name,
      @Nullable Collection<?> values) {
    if (values != null)
      values.forEach(v -> query.add(name, String.valueOf(v)));

    return query;
  }

  /**
   * @return New empty query parameters.
   */
  public static MultiValueMap<String, String> query() {
    return new LinkedMultiValueMap<>();
  }
}
