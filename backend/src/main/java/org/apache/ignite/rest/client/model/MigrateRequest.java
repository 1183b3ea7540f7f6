/*
 * Carries the parameters of a cluster migration request as a Jackson-mapped bean: the consistent
 * IDs of CMG and metastorage nodes, a version, the source cluster's UUID and name, and a list of
 * former cluster UUIDs. Lists can be supplied whole through the chainable or plain setters, or
 * built one entry at a time with the add...Item methods, which create the list on first use. None
 * of the methods copy a list, so the request shares the same list object with whoever supplied it
 * or fetched it.
 */
package org.apache.ignite.rest.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

@JsonPropertyOrder({
  // Fixes the JSON key order: the node lists first, then version, cluster id, cluster name and
  // former ids.
  MigrateRequest.JSON_PROPERTY_CMG_NODES,
  MigrateRequest.JSON_PROPERTY_META_STORAGE_NODES,
  MigrateRequest.JSON_PROPERTY_VERSION,
  MigrateRequest.JSON_PROPERTY_CLUSTER_ID,
  MigrateRequest.JSON_PROPERTY_CLUSTER_NAME,
  MigrateRequest.JSON_PROPERTY_FORMER_CLUSTER_IDS
})
public class MigrateRequest {
  public static final String JSON_PROPERTY_CMG_NODES = "cmgNodes";
  // Null until set or until the first addCmgNodesItem call. A null list and an empty list are
  // different states and stay different through equals.
  private List<String> cmgNodes;

  public static final String JSON_PROPERTY_META_STORAGE_NODES = "metaStorageNodes";
  private List<String> metaStorageNodes;

  public static final String JSON_PROPERTY_VERSION = "version";
  private String version;

  public static final String JSON_PROPERTY_CLUSTER_ID = "clusterId";
  // Typed as UUID, so Jackson converts between the object and its text form, and a string that is
  // not a valid UUID fails during reading.
  private UUID clusterId;

  public static final String JSON_PROPERTY_CLUSTER_NAME = "clusterName";
  private String clusterName;

  public static final String JSON_PROPERTY_FORMER_CLUSTER_IDS = "formerClusterIds";
  private List<UUID> formerClusterIds;

  // Leaves every field null, including the three lists.
  public MigrateRequest() {
  }

  // Stores the given list itself rather than a copy, so later changes the caller makes to that
  // list show up in this request.
  public MigrateRequest cmgNodes(List<String> cmgNodes) {
    this.cmgNodes = cmgNodes;
    return this;
  }

  public MigrateRequest addCmgNodesItem(String cmgNodesItem) {
    // Creates the list on first use, so calling addCmgNodesItem("a") and then addCmgNodesItem("b")
    // on a fresh request yields [a, b] in that order.
    if (this.cmgNodes == null) {
      this.cmgNodes = new ArrayList<>();
    }
    // When the list came from cmgNodes or setCmgNodes, the item is added to the caller's own list.
    // If that list is unmodifiable, such as one from List.of, add throws
    // UnsupportedOperationException.
    this.cmgNodes.add(cmgNodesItem);
    return this;
  }

  /**
   * Consistent IDs of nodes in the CMG
   * @return cmgNodes
  */
  @jakarta.annotation.Nullable 
  @JsonProperty(JSON_PROPERTY_CMG_NODES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public List<String> getCmgNodes() {
    // Returns the live list, so adding to it or clearing it changes this request and its hash
    // code.
    return cmgNodes;
  }


  @JsonProperty(JSON_PROPERTY_CMG_NODES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setCmgNodes(List<String> cmgNodes) {
    this.cmgNodes = cmgNodes;
  }


  public MigrateRequest metaStorageNodes(List<String> metaStorageNodes) {
    this.metaStorageNodes = metaStorageNodes;
    return this;
  }

  public MigrateRequest addMetaStorageNodesItem(String metaStorageNodesItem) {
    if (this.metaStorageNodes == null) {
      this.metaStorageNodes = new ArrayList<>();
    }
    // Duplicates are not filtered; adding the same ID twice leaves two entries.
    this.metaStorageNodes.add(metaStorageNodesItem);
    return this;
  }

  /**
   * Consistent Ids of nodes that host the Metastorage voting set
   * @return metaStorageNodes
  */
  @jakarta.annotation.Nullable 
  @JsonProperty(JSON_PROPERTY_META_STORAGE_NODES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public List<String> getMetaStorageNodes() {
    return metaStorageNodes;
  }


  @JsonProperty(JSON_PROPERTY_META_STORAGE_NODES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setMetaStorageNodes(List<String> metaStorageNodes) {
    this.metaStorageNodes = metaStorageNodes;
  }


  public MigrateRequest version(String version) {
    this.version = version;
    return this;
  }

  /**
   * Version to migrate
   * @return version
  */
  @jakarta.annotation.Nullable 
  @JsonProperty(JSON_PROPERTY_VERSION)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getVersion() {
    return version;
  }


  @JsonProperty(JSON_PROPERTY_VERSION)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setVersion(String version) {
    this.version = version;
  }


  public MigrateRequest clusterId(UUID clusterId) {
    this.clusterId = clusterId;
    return this;
  }

  /**
   * The Cluster ID of the source cluster
   * @return clusterId
  */
  @jakarta.annotation.Nullable 
  @JsonProperty(JSON_PROPERTY_CLUSTER_ID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public UUID getClusterId() {
    return clusterId;
  }


  @JsonProperty(JSON_PROPERTY_CLUSTER_ID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setClusterId(UUID clusterId) {
    this.clusterId = clusterId;
  }


  public MigrateRequest clusterName(String clusterName) {
    this.clusterName = clusterName;
    return this;
  }

  /**
   * The cluster name of the source cluster
   * @return clusterName
  */
  @jakarta.annotation.Nullable 
  @JsonProperty(JSON_PROPERTY_CLUSTER_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getClusterName() {
    return clusterName;
  }


  @JsonProperty(JSON_PROPERTY_CLUSTER_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }


  public MigrateRequest formerClusterIds(List<UUID> formerClusterIds) {
    this.formerClusterIds = formerClusterIds;
    return this;
  }

  public MigrateRequest addFormerClusterIdsItem(UUID formerClusterIdsItem) {
    if (this.formerClusterIds == null) {
      this.formerClusterIds = new ArrayList<>();
    }
    // The ArrayList created here accepts null items, which then appear as null entries in the
    // list.
    this.formerClusterIds.add(formerClusterIdsItem);
    return this;
  }

  /**
   * The list of former cluster ids
   * @return formerClusterIds
  */
  @jakarta.annotation.Nullable 
  @JsonProperty(JSON_PROPERTY_FORMER_CLUSTER_IDS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public List<UUID> getFormerClusterIds() {
    return formerClusterIds;
  }


  @JsonProperty(JSON_PROPERTY_FORMER_CLUSTER_IDS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setFormerClusterIds(List<UUID> formerClusterIds) {
    this.formerClusterIds = formerClusterIds;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MigrateRequest migrateRequest = (MigrateRequest) o;
    // List fields compare element by element in order, so [a, b] differs from [b, a], and a null
    // list differs from an empty one.
    return Objects.equals(this.cmgNodes, migrateRequest.cmgNodes) &&
        Objects.equals(this.metaStorageNodes, migrateRequest.metaStorageNodes) &&
        Objects.equals(this.version, migrateRequest.version) &&
        Objects.equals(this.clusterId, migrateRequest.clusterId) &&
        Objects.equals(this.clusterName, migrateRequest.clusterName) &&
        Objects.equals(this.formerClusterIds, migrateRequest.formerClusterIds);
  }

  @Override
  public int hashCode() {
    // Covers the same six fields as equals. List hashes depend on their contents, so adding an
    // item through add...Item or through a returned list changes the result.
    return Objects.hash(cmgNodes, metaStorageNodes, version, clusterId, clusterName, formerClusterIds);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MigrateRequest {\n");
    // A list prints through its own toString, so an ArrayList of two IDs gives '    cmgNodes: [n1,
    // n2]'.
    sb.append("    cmgNodes: ").append(toIndentedString(cmgNodes)).append("\n");
    sb.append("    metaStorageNodes: ").append(toIndentedString(metaStorageNodes)).append("\n");
    sb.append("    version: ").append(toIndentedString(version)).append("\n");
    sb.append("    clusterId: ").append(toIndentedString(clusterId)).append("\n");
    sb.append("    clusterName: ").append(toIndentedString(clusterName)).append("\n");
    sb.append("    formerClusterIds: ").append(toIndentedString(formerClusterIds)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // Only text that spans lines is re-indented. A UUID's text has no line breaks, so it passes
    // through unchanged.
    return o.toString().replace("\n", "\n    ");
  }
}
