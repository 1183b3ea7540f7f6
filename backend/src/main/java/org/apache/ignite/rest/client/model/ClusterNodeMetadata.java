/*
 * Holds one node's REST address details, a host plus HTTP and HTTPS ports, as a mutable Jackson
 * bean that maps to the JSON properties named by the constants. Values can be set through
 * chainable methods that return this, or through plain setters, which Jackson uses when reading
 * JSON; the getters feed serialization. Every field may be null, and equals, hashCode and toString
 * all cover the same three fields, so two instances with the same host and ports compare equal and
 * hash alike.
 */
package org.apache.ignite.rest.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;

import jakarta.annotation.Nullable;

import java.util.Objects;

/**
 * Serialization always writes restHost, then httpPort, then httpsPort, whatever order the fields
 * or methods are declared in.
 */
@JsonPropertyOrder({
    ClusterNodeMetadata.JSON_PROPERTY_REST_HOST,
    ClusterNodeMetadata.JSON_PROPERTY_HTTP_PORT,
    ClusterNodeMetadata.JSON_PROPERTY_HTTPS_PORT
})
@JsonTypeName("ClusterNode_metadata")
public class ClusterNodeMetadata {
  public static final String JSON_PROPERTY_REST_HOST = "restHost";

  private String restHost;

  public static final String JSON_PROPERTY_HTTP_PORT = "httpPort";

  private Integer httpPort;

  public static final String JSON_PROPERTY_HTTPS_PORT = "httpsPort";

  private Integer httpsPort;

  // Jackson needs this no-argument constructor to create the bean before it calls the setters; all
  // three fields start null.
  public ClusterNodeMetadata() {}

  public ClusterNodeMetadata restHost(String restHost) {
    this.restHost = restHost;
    return this;
  }

  // USE_DEFAULTS hands the null-inclusion choice to the class or mapper configuration, so that
  // setup decides whether a null host is written as null or left out.
  @Nullable
  @JsonProperty(JSON_PROPERTY_REST_HOST)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getRestHost() {
    return restHost;
  }


  @JsonProperty(JSON_PROPERTY_REST_HOST)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setRestHost(String restHost) {
    this.restHost = restHost;
  }


  public ClusterNodeMetadata httpPort(Integer httpPort) {
    this.httpPort = httpPort;
    return this;
  }

  @Nullable
  @JsonProperty(JSON_PROPERTY_HTTP_PORT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public Integer getHttpPort() {
    return httpPort;
  }


  @JsonProperty(JSON_PROPERTY_HTTP_PORT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setHttpPort(Integer httpPort) {
    this.httpPort = httpPort;
  }


  public ClusterNodeMetadata httpsPort(Integer httpsPort) {
    this.httpsPort = httpsPort;
    return this;
  }

  @Nullable
  @JsonProperty(JSON_PROPERTY_HTTPS_PORT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public Integer getHttpsPort() {
    return httpsPort;
  }


  @JsonProperty(JSON_PROPERTY_HTTPS_PORT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setHttpsPort(Integer httpsPort) {
    this.httpsPort = httpsPort;
  }


  /** Return true if this ClusterNode_metadata object is equal to o. */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass instead of using instanceof means a subclass instance never equals a
    // ClusterNodeMetadata, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ClusterNodeMetadata clusterNodeMetadata = (ClusterNodeMetadata) o;
    return Objects.equals(this.restHost, clusterNodeMetadata.restHost) &&
        Objects.equals(this.httpPort, clusterNodeMetadata.httpPort) &&
        Objects.equals(this.httpsPort, clusterNodeMetadata.httpsPort);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, so equal objects hash alike; a null field
    // contributes zero.
    return Objects.hash(restHost, httpPort, httpsPort);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ClusterNodeMetadata {\n");
    sb.append("    restHost: ").append(toIndentedString(restHost)).append("\n");
    sb.append("    httpPort: ").append(toIndentedString(httpPort)).append("\n");
    sb.append("    httpsPort: ").append(toIndentedString(httpsPort)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // Indents every line after the first by four spaces so nested multi-line values line up under
    // their label; for example "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }

}
