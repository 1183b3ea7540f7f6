/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * model of the "Problem" schema of the Apache Ignite 3.1.0 REST API.
 */
package org.apache.ignite.rest.client.model;

/**
 * Extended description of the problem with the request.
 */
public class Problem {
  /** Extended explanation of the issue. */
  private String detail;

  public String getDetail() {
    return detail;
  }

  public void setDetail(String detail) {
    this.detail = detail;
  }
}
