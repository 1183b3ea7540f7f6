/*
 * Holds the body of a tables recovery request: a list of table names and a timestamp, which
 * Jackson maps to the JSON keys in the constant fields, written in that order. Values are set
 * through the fluent methods, which return this for chaining, or through the bean setters Jackson
 * uses; both store the given reference as is. Equality, hashing and the text form all use both
 * fields.
 */
package org.apache.ignite.rest.client.model;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Request for tables recovery.
 */
@com.fasterxml.jackson.annotation.JsonPropertyOrder(value = {
    TablesRecoveryRequest.JSON_PROPERTY_TABLES,
    TablesRecoveryRequest.JSON_PROPERTY_TIMESTAMP
})

public class TablesRecoveryRequest {
  public static final String JSON_PROPERTY_TABLES = "tables";
  // Starts as an empty list so addTablesItem can append at once; tables(null) or setTables(null)
  // leaves it null.
  private List<String> tables = new ArrayList<>();

  public static final String JSON_PROPERTY_TIMESTAMP = "timestamp";
  // Stays null until timestamp or setTimestamp is called.
  private OffsetDateTime timestamp;

  public TablesRecoveryRequest() {
  }

  public TablesRecoveryRequest tables(List<String> tables) {
    // Keeps the caller's list itself, so later changes to that list show in this request.
    this.tables = tables;
    return this;
  }

  public TablesRecoveryRequest addTablesItem(String tablesItem) {
    // Recreates the list when it was set to null, so the first add after tables(null) starts a
    // fresh list.
    if (this.tables == null) {
      this.tables = new ArrayList<>();
    }
    this.tables.add(tablesItem);
    return this;
  }

  /**
   * Get tables
   * @return tables
   **/
  @jakarta.annotation.Nonnull

  @com.fasterxml.jackson.annotation.JsonProperty(JSON_PROPERTY_TABLES)
  @com.fasterxml.jackson.annotation.JsonInclude(value = com.fasterxml.jackson.annotation.JsonInclude.Include.ALWAYS)

  public List<String> getTables() {
    return tables;
  }


  @com.fasterxml.jackson.annotation.JsonProperty(JSON_PROPERTY_TABLES)
  @com.fasterxml.jackson.annotation.JsonInclude(value = com.fasterxml.jackson.annotation.JsonInclude.Include.ALWAYS)
  public void setTables(List<String> tables) {
    this.tables = tables;
  }

  public TablesRecoveryRequest timestamp(OffsetDateTime timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  /**
   * Get timestamp
   * @return timestamp
   **/
  @jakarta.annotation.Nonnull
  @com.fasterxml.jackson.annotation.JsonProperty(JSON_PROPERTY_TIMESTAMP)
  @com.fasterxml.jackson.annotation.JsonInclude(value = com.fasterxml.jackson.annotation.JsonInclude.Include.ALWAYS)

  public OffsetDateTime getTimestamp() {
    return timestamp;
  }


  @com.fasterxml.jackson.annotation.JsonProperty(JSON_PROPERTY_TIMESTAMP)
  @com.fasterxml.jackson.annotation.JsonInclude(value = com.fasterxml.jackson.annotation.JsonInclude.Include.ALWAYS)
  public void setTimestamp(OffsetDateTime timestamp) {
    this.timestamp = timestamp;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TablesRecoveryRequest tablesRecoveryRequest = (TablesRecoveryRequest) o;
    // Lists compare element by element in order, so [a, b] and [b, a] differ; Objects.equals makes
    // two null fields equal.
    return Objects.equals(this.tables, tablesRecoveryRequest.tables) &&
        Objects.equals(this.timestamp, tablesRecoveryRequest.timestamp);
  }

  @Override
  public int hashCode() {
    return Objects.hash(tables, timestamp);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class TablesRecoveryRequest {\n");
    sb.append("    tables: ").append(toIndentedString(tables)).append("\n");
    sb.append("    timestamp: ").append(toIndentedString(timestamp)).append("\n");
    sb.append("}");
    return sb.toString();
  }


  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // Indents every line after the first by four spaces so a multi-line value nests under its
    // field label; a null field prints as null.
    return o.toString().replace("\n", "\n    ");
  }

}
