/*
 * Describes a cluster's state for JSON exchange: two lists of node names, a version string, a
 * nested tag object and a list of earlier cluster UUIDs. Jackson creates it through the
 * no-argument constructor and fills it through the annotated setters, while callers can build it
 * with the chainable methods. The add...Item methods grow a list one element at a time and create
 * it on first use. Lists are stored by reference, so later changes to a list passed in show up in
 * this object. equals, hashCode and toString all span the same five fields.
 */
package org.apache.ignite.rest.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Fixes the JSON output order to cmgNodes, msNodes, igniteVersion, clusterTag, formerClusterIds.
 */
@JsonPropertyOrder({
    ClusterState.JSON_PROPERTY_CMG_NODES,
    ClusterState.JSON_PROPERTY_MS_NODES,
    ClusterState.JSON_PROPERTY_IGNITE_VERSION,
    ClusterState.JSON_PROPERTY_CLUSTER_TAG,
    ClusterState.JSON_PROPERTY_FORMER_CLUSTER_IDS
})
public class ClusterState {
  public static final String JSON_PROPERTY_CMG_NODES = "cmgNodes";

  private List<String> cmgNodes;

  public static final String JSON_PROPERTY_MS_NODES = "msNodes";

  private List<String> msNodes;

  public static final String JSON_PROPERTY_IGNITE_VERSION = "igniteVersion";

  private String igniteVersion;

  public static final String JSON_PROPERTY_CLUSTER_TAG = "clusterTag";

  private ClusterStateClusterTag clusterTag;

  public static final String JSON_PROPERTY_FORMER_CLUSTER_IDS = "formerClusterIds";

  private List<UUID> formerClusterIds;

  public ClusterState() {}

  // Replaces the whole list with the given reference, or with null; no copy is made.
  public ClusterState cmgNodes(List<String> cmgNodes) {
    this.cmgNodes = cmgNodes;
    return this;
  }

  // Creates an ArrayList only while the list is still null, so the first call on a fresh object
  // yields a one-element list. If an unmodifiable list was set earlier, add throws
  // UnsupportedOperationException.
  public ClusterState addCmgNodesItem(String cmgNodesItem) {
    if (cmgNodes == null) {
      cmgNodes = new ArrayList<>();
    }
    cmgNodes.add(cmgNodesItem);
    return this;
  }

  // Returns null when nothing was set or added. Null is distinct from an empty list, both for
  // equals and in the serialized output.
  @Nullable
  @JsonProperty(JSON_PROPERTY_CMG_NODES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public List<String> getCmgNodes() {
    return cmgNodes;
  }


  @JsonProperty(JSON_PROPERTY_CMG_NODES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setCmgNodes(List<String> cmgNodes) {
    this.cmgNodes = cmgNodes;
  }


  public ClusterState msNodes(List<String> msNodes) {
    this.msNodes = msNodes;
    return this;
  }

  public ClusterState addMsNodesItem(String msNodesItem) {
    if (msNodes == null) {
      msNodes = new ArrayList<>();
    }
    msNodes.add(msNodesItem);
    return this;
  }

  @Nullable
  @JsonProperty(JSON_PROPERTY_MS_NODES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public List<String> getMsNodes() {
    return msNodes;
  }


  @JsonProperty(JSON_PROPERTY_MS_NODES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setMsNodes(List<String> msNodes) {
    this.msNodes = msNodes;
  }


  public ClusterState igniteVersion(String igniteVersion) {
    this.igniteVersion = igniteVersion;
    return this;
  }

  @Nullable
  @JsonProperty(JSON_PROPERTY_IGNITE_VERSION)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getIgniteVersion() {
    return igniteVersion;
  }


  @JsonProperty(JSON_PROPERTY_IGNITE_VERSION)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setIgniteVersion(String igniteVersion) {
    this.igniteVersion = igniteVersion;
  }


  public ClusterState clusterTag(ClusterStateClusterTag clusterTag) {
    this.clusterTag = clusterTag;
    return this;
  }

  @Nullable
  @JsonProperty(JSON_PROPERTY_CLUSTER_TAG)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public ClusterStateClusterTag getClusterTag() {
    return clusterTag;
  }


  @JsonProperty(JSON_PROPERTY_CLUSTER_TAG)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setClusterTag(ClusterStateClusterTag clusterTag) {
    this.clusterTag = clusterTag;
  }


  public ClusterState formerClusterIds(List<UUID> formerClusterIds) {
    this.formerClusterIds = formerClusterIds;
    return this;
  }

  // Uses the same lazy creation as the other add methods and appends UUIDs in call order; that
  // order matters for equals, because List equality compares position by position.
  public ClusterState addFormerClusterIdsItem(UUID formerClusterIdsItem) {
    if (formerClusterIds == null) {
      formerClusterIds = new ArrayList<>();
    }
    formerClusterIds.add(formerClusterIdsItem);
    return this;
  }

  @Nullable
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


  /** Return true if this ClusterState object is equal to o. */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ClusterState clusterState = (ClusterState) o;
    // List fields compare element by element in order, so [a, b] and [b, a] differ, and a null
    // list never equals an empty one; clusterTag is compared through its own equals.
    return Objects.equals(this.cmgNodes, clusterState.cmgNodes) &&
        Objects.equals(this.msNodes, clusterState.msNodes) &&
        Objects.equals(this.igniteVersion, clusterState.igniteVersion) &&
        Objects.equals(this.clusterTag, clusterState.clusterTag) &&
        Objects.equals(this.formerClusterIds, clusterState.formerClusterIds);
  }

  @Override
  public int hashCode() {
    // Combines the same five fields as equals; a list's hash depends on the order of its elements.
    return Objects.hash(cmgNodes, msNodes, igniteVersion, clusterTag, formerClusterIds);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ClusterState {\n");
    sb.append("    cmgNodes: ").append(toIndentedString(cmgNodes)).append("\n");
    sb.append("    msNodes: ").append(toIndentedString(msNodes)).append("\n");
    sb.append("    igniteVersion: ").append(toIndentedString(igniteVersion)).append("\n");
    // The nested tag's own toString may span several lines, so it goes through toIndentedString to
    // keep those lines indented under this label.
    sb.append("    clusterTag: ").append(toIndentedString(clusterTag)).append("\n");
    sb.append("    formerClusterIds: ").append(toIndentedString(formerClusterIds)).append("\n");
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
    // Only the line breaks inside the value are shifted; the first line follows the label
    // directly.
    return o.toString().replace("\n", "\n    ");
  }

}
