/*
 * Carries the numeric limits and validity dates of a license as a Jackson-mapped bean: counts of
 * computers, cores and nodes as Integer, heap, off-heap and host RAM sizes as Long, and start and
 * expire dates as strings. Every field is a nullable wrapper, so a limit absent from the JSON
 * stays null rather than becoming zero. Values are set by Jackson through the annotated setters or
 * by the chainable methods, and read through the annotated getters. equals, hashCode and toString
 * each walk all eight fields.
 */
package org.apache.ignite.rest.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Licensing limitations
 */
@JsonPropertyOrder({
  // Written keys follow this list, from expireDate to startDate. The entries are the key
  // constants, so a renamed key keeps its place here.
  LicenseLimits.JSON_PROPERTY_EXPIRE_DATE,
  LicenseLimits.JSON_PROPERTY_MAX_COMPUTERS,
  LicenseLimits.JSON_PROPERTY_MAX_CORES,
  LicenseLimits.JSON_PROPERTY_MAX_HEAP_SIZE,
  LicenseLimits.JSON_PROPERTY_MAX_HOST_RAM_SIZE,
  LicenseLimits.JSON_PROPERTY_MAX_NODES,
  LicenseLimits.JSON_PROPERTY_MAX_OFF_HEAP_SIZE,
  LicenseLimits.JSON_PROPERTY_START_DATE
})
@JsonTypeName("License_limits")
public class LicenseLimits {
  public static final String JSON_PROPERTY_EXPIRE_DATE = "expireDate";
  // Held as text; nothing here parses it or checks that startDate falls before expireDate.
  private String expireDate;

  public static final String JSON_PROPERTY_MAX_COMPUTERS = "maxComputers";
  // Integer rather than int, so a missing limit is null and distinct from an explicit 0. A caller
  // unboxing it to int without a null check gets a NullPointerException.
  private Integer maxComputers;

  public static final String JSON_PROPERTY_MAX_CORES = "maxCores";
  private Integer maxCores;

  public static final String JSON_PROPERTY_MAX_HEAP_SIZE = "maxHeapSize";
  // Sizes use Long, so values above Integer.MAX_VALUE (2147483647), such as 8589934592, can be
  // stored and read without overflow.
  private Long maxHeapSize;

  public static final String JSON_PROPERTY_MAX_HOST_RAM_SIZE = "maxHostRamSize";
  private Long maxHostRamSize;

  public static final String JSON_PROPERTY_MAX_NODES = "maxNodes";
  private Integer maxNodes;

  public static final String JSON_PROPERTY_MAX_OFF_HEAP_SIZE = "maxOffHeapSize";
  private Long maxOffHeapSize;

  public static final String JSON_PROPERTY_START_DATE = "startDate";
  private String startDate;

  // Leaves all eight limits null until a setter or Jackson fills them.
  public LicenseLimits() {
  }

  // Assigns the field and returns this so limits can be chained, for example new
  // LicenseLimits().maxNodes(3).maxCores(16). No range check is made, so zero or negative limits
  // are kept as given.
  public LicenseLimits expireDate(String expireDate) {
    this.expireDate = expireDate;
    return this;
  }

  /**
   * The end date of the license
   * @return expireDate
  */
  @jakarta.annotation.Nullable 
  @JsonProperty(JSON_PROPERTY_EXPIRE_DATE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getExpireDate() {
    return expireDate;
  }


  // Jackson binds the expireDate key here because the annotation repeats the getter's key.
  // USE_DEFAULTS defers the handling of nulls to the mapper's inclusion setting.
  @JsonProperty(JSON_PROPERTY_EXPIRE_DATE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setExpireDate(String expireDate) {
    this.expireDate = expireDate;
  }


  public LicenseLimits maxComputers(Integer maxComputers) {
    this.maxComputers = maxComputers;
    return this;
  }

  /**
   * The maximum number of computer allowed
   * @return maxComputers
  */
  @jakarta.annotation.Nullable 
  @JsonProperty(JSON_PROPERTY_MAX_COMPUTERS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Integer getMaxComputers() {
    return maxComputers;
  }


  @JsonProperty(JSON_PROPERTY_MAX_COMPUTERS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setMaxComputers(Integer maxComputers) {
    this.maxComputers = maxComputers;
  }


  public LicenseLimits maxCores(Integer maxCores) {
    this.maxCores = maxCores;
    return this;
  }

  /**
   * The maximum cores allowed
   * @return maxCores
  */
  @jakarta.annotation.Nullable 
  @JsonProperty(JSON_PROPERTY_MAX_CORES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Integer getMaxCores() {
    return maxCores;
  }


  @JsonProperty(JSON_PROPERTY_MAX_CORES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setMaxCores(Integer maxCores) {
    this.maxCores = maxCores;
  }


  // Java does not widen and box an int argument to Long, so a literal has to be written as a long,
  // for example maxHeapSize(1024L) rather than maxHeapSize(1024).
  public LicenseLimits maxHeapSize(Long maxHeapSize) {
    this.maxHeapSize = maxHeapSize;
    return this;
  }

  /**
   * The maximum heap size
   * @return maxHeapSize
  */
  @jakarta.annotation.Nullable 
  @JsonProperty(JSON_PROPERTY_MAX_HEAP_SIZE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Long getMaxHeapSize() {
    return maxHeapSize;
  }


  @JsonProperty(JSON_PROPERTY_MAX_HEAP_SIZE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setMaxHeapSize(Long maxHeapSize) {
    this.maxHeapSize = maxHeapSize;
  }


  public LicenseLimits maxHostRamSize(Long maxHostRamSize) {
    this.maxHostRamSize = maxHostRamSize;
    return this;
  }

  /**
   * The maximum host RAM size
   * @return maxHostRamSize
  */
  @jakarta.annotation.Nullable 
  @JsonProperty(JSON_PROPERTY_MAX_HOST_RAM_SIZE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Long getMaxHostRamSize() {
    return maxHostRamSize;
  }


  @JsonProperty(JSON_PROPERTY_MAX_HOST_RAM_SIZE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setMaxHostRamSize(Long maxHostRamSize) {
    this.maxHostRamSize = maxHostRamSize;
  }


  public LicenseLimits maxNodes(Integer maxNodes) {
    this.maxNodes = maxNodes;
    return this;
  }

  /**
   * The maximum nodes allowed
   * @return maxNodes
  */
  @jakarta.annotation.Nullable 
  @JsonProperty(JSON_PROPERTY_MAX_NODES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Integer getMaxNodes() {
    return maxNodes;
  }


  @JsonProperty(JSON_PROPERTY_MAX_NODES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setMaxNodes(Integer maxNodes) {
    this.maxNodes = maxNodes;
  }


  public LicenseLimits maxOffHeapSize(Long maxOffHeapSize) {
    this.maxOffHeapSize = maxOffHeapSize;
    return this;
  }

  /**
   * The maximum off-heap size
   * @return maxOffHeapSize
  */
  @jakarta.annotation.Nullable 
  @JsonProperty(JSON_PROPERTY_MAX_OFF_HEAP_SIZE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Long getMaxOffHeapSize() {
    return maxOffHeapSize;
  }


  @JsonProperty(JSON_PROPERTY_MAX_OFF_HEAP_SIZE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setMaxOffHeapSize(Long maxOffHeapSize) {
    this.maxOffHeapSize = maxOffHeapSize;
  }


  public LicenseLimits startDate(String startDate) {
    this.startDate = startDate;
    return this;
  }

  /**
   * The start date of the license
   * @return startDate
  */
  @jakarta.annotation.Nullable 
  @JsonProperty(JSON_PROPERTY_START_DATE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getStartDate() {
    return startDate;
  }


  @JsonProperty(JSON_PROPERTY_START_DATE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setStartDate(String startDate) {
    this.startDate = startDate;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The exact-class check keeps the relation symmetric: a subclass with matching fields still
    // compares unequal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseLimits licenseLimits = (LicenseLimits) o;
    // Wrapper values compare by value through Objects.equals. Two separately boxed Long values of
    // 4096 are equal even as different objects, and null matches only null.
    return Objects.equals(this.expireDate, licenseLimits.expireDate) &&
        Objects.equals(this.maxComputers, licenseLimits.maxComputers) &&
        Objects.equals(this.maxCores, licenseLimits.maxCores) &&
        Objects.equals(this.maxHeapSize, licenseLimits.maxHeapSize) &&
        Objects.equals(this.maxHostRamSize, licenseLimits.maxHostRamSize) &&
        Objects.equals(this.maxNodes, licenseLimits.maxNodes) &&
        Objects.equals(this.maxOffHeapSize, licenseLimits.maxOffHeapSize) &&
        Objects.equals(this.startDate, licenseLimits.startDate);
  }

  @Override
  public int hashCode() {
    // Hashes the same eight fields equals uses. An object whose limits change after it is put in a
    // hash-based collection can no longer be found there.
    return Objects.hash(expireDate, maxComputers, maxCores, maxHeapSize, maxHostRamSize, maxNodes, maxOffHeapSize, startDate);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseLimits {\n");
    sb.append("    expireDate: ").append(toIndentedString(expireDate)).append("\n");
    // Numbers print through their own toString, so a maxComputers of 4 gives the line '
    // maxComputers: 4'.
    sb.append("    maxComputers: ").append(toIndentedString(maxComputers)).append("\n");
    sb.append("    maxCores: ").append(toIndentedString(maxCores)).append("\n");
    sb.append("    maxHeapSize: ").append(toIndentedString(maxHeapSize)).append("\n");
    sb.append("    maxHostRamSize: ").append(toIndentedString(maxHostRamSize)).append("\n");
    sb.append("    maxNodes: ").append(toIndentedString(maxNodes)).append("\n");
    sb.append("    maxOffHeapSize: ").append(toIndentedString(maxOffHeapSize)).append("\n");
    sb.append("    startDate: ").append(toIndentedString(startDate)).append("\n");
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
    // Only values whose text contains line breaks are altered; numbers and single-line dates pass
    // through unchanged.
    return o.toString().replace("\n", "\n    ");
  }
}
