/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * model of the "UnitVersionStatus" schema of the Apache Ignite 3.1.0 REST API.
 */
package org.apache.ignite.rest.client.model;

import java.util.Objects;

/**
 * Unit version and status.
 */
public class UnitVersionStatus {
  /** Unit version. */
  private String version;

  /** Unit status. */
  private DeploymentStatus status;

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public DeploymentStatus getStatus() {
    return status;
  }

  public void setStatus(DeploymentStatus status) {
    this.status = status;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UnitVersionStatus other = (UnitVersionStatus) o;
    return Objects.equals(version, other.version) &&
        Objects.equals(status, other.status);
  }

  @Override
  public int hashCode() {
    return Objects.hash(version, status);
  }
}
