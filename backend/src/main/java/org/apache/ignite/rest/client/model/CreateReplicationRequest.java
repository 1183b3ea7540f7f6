/*
 * Bundles what a replication request sends as JSON: a name, a list of source cluster addresses,
 * nested auth and SSL settings objects, and a list of replication nodes. Both lists can be set
 * wholesale or built one entry at a time through the add...Item methods, which create the list on
 * first use. The two config objects are held as given and serialized through their own mappings.
 * Jackson reads the request through the empty constructor and the annotated setters, and writes it
 * through the getters in the declared order. equals, hashCode and toString cover all five fields
 * alike.
 */
package org.apache.ignite.rest.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Output order is name, sourceClusterAddresses, authConfig, sslConfig, replicationNodes.
 */
@JsonPropertyOrder({
    CreateReplicationRequest.JSON_PROPERTY_NAME,
    CreateReplicationRequest.JSON_PROPERTY_SOURCE_CLUSTER_ADDRESSES,
    CreateReplicationRequest.JSON_PROPERTY_AUTH_CONFIG,
    CreateReplicationRequest.JSON_PROPERTY_SSL_CONFIG,
    CreateReplicationRequest.JSON_PROPERTY_REPLICATION_NODES
})
public class CreateReplicationRequest {
  public static final String JSON_PROPERTY_NAME = "name";

  private String name;

  public static final String JSON_PROPERTY_SOURCE_CLUSTER_ADDRESSES = "sourceClusterAddresses";

  // Stays null until it is set or first added to. When it is set through the setter or the fluent
  // method, the field holds the caller's own list.
  private List<String> sourceClusterAddresses;

  public static final String JSON_PROPERTY_AUTH_CONFIG = "authConfig";

  private CreateReplicationRequestAuthConfig authConfig;

  public static final String JSON_PROPERTY_SSL_CONFIG = "sslConfig";

  private CreateReplicationRequestSslConfig sslConfig;

  public static final String JSON_PROPERTY_REPLICATION_NODES = "replicationNodes";

  private List<String> replicationNodes;

  public CreateReplicationRequest() {}

  public CreateReplicationRequest name(String name) {
    this.name = name;
    return this;
  }

  @Nullable
  @JsonProperty(JSON_PROPERTY_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getName() {
    return name;
  }


  @JsonProperty(JSON_PROPERTY_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setName(String name) {
    this.name = name;
  }


  public CreateReplicationRequest sourceClusterAddresses(List<String> sourceClusterAddresses) {
    this.sourceClusterAddresses = sourceClusterAddresses;
    return this;
  }

  // Creates the list lazily, so a fresh request holds [first, second] after two calls. No
  // duplicate check is made, and add throws if an unmodifiable list was set earlier.
  public CreateReplicationRequest addSourceClusterAddressesItem(String sourceClusterAddressesItem) {
    if (sourceClusterAddresses == null) {
      sourceClusterAddresses = new ArrayList<>();
    }
    sourceClusterAddresses.add(sourceClusterAddressesItem);
    return this;
  }

  @Nullable
  @JsonProperty(JSON_PROPERTY_SOURCE_CLUSTER_ADDRESSES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public List<String> getSourceClusterAddresses() {
    return sourceClusterAddresses;
  }


  @JsonProperty(JSON_PROPERTY_SOURCE_CLUSTER_ADDRESSES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setSourceClusterAddresses(List<String> sourceClusterAddresses) {
    this.sourceClusterAddresses = sourceClusterAddresses;
  }


  // Keeps a reference to the auth settings object, so a later change to that object shows here; it
  // is compared, hashed and printed through its own methods.
  public CreateReplicationRequest authConfig(CreateReplicationRequestAuthConfig authConfig) {
    this.authConfig = authConfig;
    return this;
  }

  @Nullable
  @JsonProperty(JSON_PROPERTY_AUTH_CONFIG)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public CreateReplicationRequestAuthConfig getAuthConfig() {
    return authConfig;
  }


  @JsonProperty(JSON_PROPERTY_AUTH_CONFIG)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAuthConfig(CreateReplicationRequestAuthConfig authConfig) {
    this.authConfig = authConfig;
  }


  public CreateReplicationRequest sslConfig(CreateReplicationRequestSslConfig sslConfig) {
    this.sslConfig = sslConfig;
    return this;
  }

  @Nullable
  @JsonProperty(JSON_PROPERTY_SSL_CONFIG)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public CreateReplicationRequestSslConfig getSslConfig() {
    return sslConfig;
  }


  @JsonProperty(JSON_PROPERTY_SSL_CONFIG)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setSslConfig(CreateReplicationRequestSslConfig sslConfig) {
    this.sslConfig = sslConfig;
  }


  public CreateReplicationRequest replicationNodes(List<String> replicationNodes) {
    this.replicationNodes = replicationNodes;
    return this;
  }

  // Uses the same lazy ArrayList creation as addSourceClusterAddressesItem; the two lists are
  // independent of each other.
  public CreateReplicationRequest addReplicationNodesItem(String replicationNodesItem) {
    if (replicationNodes == null) {
      replicationNodes = new ArrayList<>();
    }
    replicationNodes.add(replicationNodesItem);
    return this;
  }

  // Null means no nodes were given. That serializes differently from an empty list and is not
  // equal to one.
  @Nullable
  @JsonProperty(JSON_PROPERTY_REPLICATION_NODES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public List<String> getReplicationNodes() {
    return replicationNodes;
  }


  @JsonProperty(JSON_PROPERTY_REPLICATION_NODES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setReplicationNodes(List<String> replicationNodes) {
    this.replicationNodes = replicationNodes;
  }


  /** Return true if this create_replication_request object is equal to o. */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // An exact class match is required, so a subclass instance is never equal, even when all its
    // fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CreateReplicationRequest createReplicationRequest = (CreateReplicationRequest) o;
    return Objects.equals(this.name, createReplicationRequest.name) &&
        Objects.equals(this.sourceClusterAddresses, createReplicationRequest.sourceClusterAddresses) &&
        Objects.equals(this.authConfig, createReplicationRequest.authConfig) &&
        Objects.equals(this.sslConfig, createReplicationRequest.sslConfig) &&
        Objects.equals(this.replicationNodes, createReplicationRequest.replicationNodes);
  }

  @Override
  public int hashCode() {
    // Hashes all five fields, matching equals; the nested config objects contribute through their
    // own hashCode.
    return Objects.hash(name, sourceClusterAddresses, authConfig, sslConfig, replicationNodes);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CreateReplicationRequest {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    sourceClusterAddresses: ").append(toIndentedString(sourceClusterAddresses)).append("\n");
    // A nested config object may print several lines, and toIndentedString keeps them indented
    // under their label.
    sb.append("    authConfig: ").append(toIndentedString(authConfig)).append("\n");
    sb.append("    sslConfig: ").append(toIndentedString(sslConfig)).append("\n");
    sb.append("    replicationNodes: ").append(toIndentedString(replicationNodes)).append("\n");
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
    // Returns "null" for an absent value; otherwise it indents each line after the first by four
    // spaces.
    return o.toString().replace("\n", "\n    ");
  }

}
