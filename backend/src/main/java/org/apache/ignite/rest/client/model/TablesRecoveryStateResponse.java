/*
 * Holds a recovery state response: a map from string keys to Long progress values, which Jackson
 * reads and writes under the recoveryProgress JSON key. The map can be replaced through the fluent
 * method or the bean setter, or filled one entry at a time through putRecoveryProgressItem.
 * Equality, hashing and the text form all depend only on that map.
 */
package org.apache.ignite.rest.client.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Recovery state response.
 */
@com.fasterxml.jackson.annotation.JsonPropertyOrder(value = {
    TablesRecoveryStateResponse.JSON_PROPERTY_RECOVERY_PROGRESS
})

public class TablesRecoveryStateResponse {
  public static final String JSON_PROPERTY_RECOVERY_PROGRESS = "recoveryProgress";
  // Starts empty so entries can be put without first setting a map.
  private Map<String, Long> recoveryProgress = new HashMap<>();

  public TablesRecoveryStateResponse() {
  }

  public TablesRecoveryStateResponse recoveryProgress(Map<String, Long> recoveryProgress) {
    this.recoveryProgress = recoveryProgress;
    return this;
  }

   public TablesRecoveryStateResponse putRecoveryProgressItem(String key, Long recoveryProgressItem) {
    // Writes into the current map, which must not be null; a key already present has its value
    // replaced.
    this.recoveryProgress.put(key, recoveryProgressItem);
    return this;
  }

  /**
   * Get recoveryProgress
   * @return recoveryProgress
   **/
  @jakarta.annotation.Nonnull

  @com.fasterxml.jackson.annotation.JsonProperty(JSON_PROPERTY_RECOVERY_PROGRESS)
  @com.fasterxml.jackson.annotation.JsonInclude(value = com.fasterxml.jackson.annotation.JsonInclude.Include.ALWAYS)

  public Map<String, Long> getRecoveryProgress() {
    return recoveryProgress;
  }


  @com.fasterxml.jackson.annotation.JsonProperty(JSON_PROPERTY_RECOVERY_PROGRESS)
  @com.fasterxml.jackson.annotation.JsonInclude(value = com.fasterxml.jackson.annotation.JsonInclude.Include.ALWAYS)
  public void setRecoveryProgress(Map<String, Long> recoveryProgress) {
    this.recoveryProgress = recoveryProgress;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TablesRecoveryStateResponse tablesRecoveryStateResponse = (TablesRecoveryStateResponse) o;
    // Map equality ignores entry order, so two responses with the same keys and values are equal.
    return Objects.equals(this.recoveryProgress, tablesRecoveryStateResponse.recoveryProgress);
  }

  @Override
  public int hashCode() {
    return Objects.hash(recoveryProgress);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class TablesRecoveryStateResponse {\n");
    sb.append("    recoveryProgress: ").append(toIndentedString(recoveryProgress)).append("\n");
    sb.append("}");
    return sb.toString();
  }


  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
