/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client,
 * webclient flavour): model "License" of the GridGain 9 stand-in.
 */
package org.apache.ignite.rest.client.model;

import java.util.List;

/**
 * Licence installed in the cluster.
 */
public class License {
  /** Edition: COMMUNITY, ENTERPRISE or ULTIMATE. */
  private String edition;

  /** Licensed features. */
  private List<String> features;

  /** Licensing limitations. */
  private LicenseLimits limits;

  public String getEdition() {
    return edition;
  }

  public void setEdition(String edition) {
    this.edition = edition;
  }

  public List<String> getFeatures() {
    return features;
  }

  public void setFeatures(List<String> features) {
    this.features = features;
  }

  public LicenseLimits getLimits() {
    return limits;
  }

  public void setLimits(LicenseLimits limits) {
    this.limits = limits;
  }
}
