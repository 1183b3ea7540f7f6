/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * model of the "NodeVersion" schema of the Apache Ignite 3.1.0 REST API.
 */
package org.apache.ignite.rest.client.model;

/**
 * Node version.
 */
public class NodeVersion {
  /** Node version. */
  private String version;

  /** Node product. */
  private String product;

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getProduct() {
    return product;
  }

  public void setProduct(String product) {
    this.product = product;
  }
}
