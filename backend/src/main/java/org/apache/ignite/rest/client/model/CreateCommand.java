/*
 * Carries the parameters of a create command: a snapshot type, the table names it covers, a point
 * in time as epoch milliseconds, a destination string and an encryption provider string, all
 * optional. Jackson builds it with the empty constructor and the annotated setters, and writes it
 * through the getters in the order fixed below. Callers can chain the fluent methods instead, and
 * addTableNamesItem grows the table list lazily. Every field is nullable and nothing is checked
 * here, so a missing value goes out as whatever the inclusion settings make of null.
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
 * Serialization order is snapshotType, tableNames, timestampEpochMilli, destination,
 * encryptionProvider.
 */
@JsonPropertyOrder({
    CreateCommand.JSON_PROPERTY_SNAPSHOT_TYPE,
    CreateCommand.JSON_PROPERTY_TABLE_NAMES,
    CreateCommand.JSON_PROPERTY_TIMESTAMP_EPOCH_MILLI,
    CreateCommand.JSON_PROPERTY_DESTINATION,
    CreateCommand.JSON_PROPERTY_ENCRYPTION_PROVIDER
})
public class CreateCommand {
  public static final String JSON_PROPERTY_SNAPSHOT_TYPE = "snapshotType";

  private SnapshotType snapshotType;

  public static final String JSON_PROPERTY_TABLE_NAMES = "tableNames";

  private List<String> tableNames;

  public static final String JSON_PROPERTY_TIMESTAMP_EPOCH_MILLI = "timestampEpochMilli";

  // A boxed Long lets an absent timestamp stay null instead of defaulting to 0; a value of 1000,
  // for example, is one second past the epoch.
  private Long timestampEpochMilli;

  public static final String JSON_PROPERTY_DESTINATION = "destination";

  private String destination;

  public static final String JSON_PROPERTY_ENCRYPTION_PROVIDER = "encryptionProvider";

  private String encryptionProvider;

  public CreateCommand() {}

  public CreateCommand snapshotType(SnapshotType snapshotType) {
    this.snapshotType = snapshotType;
    return this;
  }

  @Nullable
  @JsonProperty(JSON_PROPERTY_SNAPSHOT_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public SnapshotType getSnapshotType() {
    return snapshotType;
  }


  @JsonProperty(JSON_PROPERTY_SNAPSHOT_TYPE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setSnapshotType(SnapshotType snapshotType) {
    this.snapshotType = snapshotType;
  }


  // Stores the caller's list as it is, so later edits to that list also change this command.
  public CreateCommand tableNames(List<String> tableNames) {
    this.tableNames = tableNames;
    return this;
  }

  // Starts a new ArrayList only when none exists, so two calls on a fresh command give a two-item
  // list in call order; duplicates are kept.
  public CreateCommand addTableNamesItem(String tableNamesItem) {
    if (tableNames == null) {
      tableNames = new ArrayList<>();
    }
    tableNames.add(tableNamesItem);
    return this;
  }

  @Nullable
  @JsonProperty(JSON_PROPERTY_TABLE_NAMES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public List<String> getTableNames() {
    return tableNames;
  }


  @JsonProperty(JSON_PROPERTY_TABLE_NAMES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setTableNames(List<String> tableNames) {
    this.tableNames = tableNames;
  }


  // Accepts null, which clears any earlier timestamp.
  public CreateCommand timestampEpochMilli(Long timestampEpochMilli) {
    this.timestampEpochMilli = timestampEpochMilli;
    return this;
  }

  @Nullable
  @JsonProperty(JSON_PROPERTY_TIMESTAMP_EPOCH_MILLI)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public Long getTimestampEpochMilli() {
    return timestampEpochMilli;
  }


  @JsonProperty(JSON_PROPERTY_TIMESTAMP_EPOCH_MILLI)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setTimestampEpochMilli(Long timestampEpochMilli) {
    this.timestampEpochMilli = timestampEpochMilli;
  }


  public CreateCommand destination(String destination) {
    this.destination = destination;
    return this;
  }

  @Nullable
  @JsonProperty(JSON_PROPERTY_DESTINATION)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getDestination() {
    return destination;
  }


  @JsonProperty(JSON_PROPERTY_DESTINATION)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setDestination(String destination) {
    this.destination = destination;
  }


  public CreateCommand encryptionProvider(String encryptionProvider) {
    this.encryptionProvider = encryptionProvider;
    return this;
  }

  @Nullable
  @JsonProperty(JSON_PROPERTY_ENCRYPTION_PROVIDER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public String getEncryptionProvider() {
    return encryptionProvider;
  }


  @JsonProperty(JSON_PROPERTY_ENCRYPTION_PROVIDER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setEncryptionProvider(String encryptionProvider) {
    this.encryptionProvider = encryptionProvider;
  }


  /** Return true if this create_command object is equal to o. */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CreateCommand createCommand = (CreateCommand) o;
    // Compares each field null-safely; table names must match in the same order, and the snapshot
    // type is compared with its own equals.
    return Objects.equals(this.snapshotType, createCommand.snapshotType) &&
        Objects.equals(this.tableNames, createCommand.tableNames) &&
        Objects.equals(this.timestampEpochMilli, createCommand.timestampEpochMilli) &&
        Objects.equals(this.destination, createCommand.destination) &&
        Objects.equals(this.encryptionProvider, createCommand.encryptionProvider);
  }

  @Override
  public int hashCode() {
    // Uses exactly the fields that equals uses, so equal commands always produce the same hash.
    return Objects.hash(snapshotType, tableNames, timestampEpochMilli, destination, encryptionProvider);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CreateCommand {\n");
    sb.append("    snapshotType: ").append(toIndentedString(snapshotType)).append("\n");
    sb.append("    tableNames: ").append(toIndentedString(tableNames)).append("\n");
    // The timestamp prints as its raw millisecond number, not as a date.
    sb.append("    timestampEpochMilli: ").append(toIndentedString(timestampEpochMilli)).append("\n");
    sb.append("    destination: ").append(toIndentedString(destination)).append("\n");
    sb.append("    encryptionProvider: ").append(toIndentedString(encryptionProvider)).append("\n");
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
    // Shifts each embedded line break by four spaces; for example, a value "x\ny" renders as "x\n
    // y".
    return o.toString().replace("\n", "\n    ");
  }

}
