/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * model of the "UnitStatus" schema of the Apache Ignite 3.1.0 REST API.
 */
package org.apache.ignite.rest.client.model;

import java.util.List;
import java.util.Objects;

/**
 * Unit status.
 */
public class UnitStatus {
  /** Unit identifier. */
  private String id;

  /** Deployment status of each unit version. */
  private List<UnitVersionStatus> versionToStatus;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public List<UnitVersionStatus> getVersionToStatus() {
    return versionToStatus;
  }

  public void setVersionToStatus(List<UnitVersionStatus> versionToStatus) {
    this.versionToStatus = versionToStatus;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UnitStatus other = (UnitStatus) o;
    return Objects.equals(id, other.id) &&
        Objects.equals(versionToStatus, other.versionToStatus);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, versionToStatus);
  }
}
