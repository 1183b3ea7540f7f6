/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * model of the "LocalPartitionStatesResponse" schema of the Apache Ignite 3.1.0 REST API.
 */
package org.apache.ignite.rest.client.model;

import java.util.List;

/**
 * Information about local partition states.
 */
public class LocalPartitionStatesResponse {
  /** Partition states. */
  private List<LocalPartitionStateResponse> states;

  public List<LocalPartitionStateResponse> getStates() {
    return states;
  }

  public void setStates(List<LocalPartitionStateResponse> states) {
    this.states = states;
  }
}
