/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * model of the "GlobalPartitionStatesResponse" schema of the Apache Ignite 3.1.0 REST API.
 */
package org.apache.ignite.rest.client.model;

import java.util.List;

/**
 * Information about global partition states.
 */
public class GlobalPartitionStatesResponse {
  /** Partition states. */
  private List<GlobalPartitionStateResponse> states;

  public List<GlobalPartitionStateResponse> getStates() {
    return states;
  }

  public void setStates(List<GlobalPartitionStateResponse> states) {
    this.states = states;
  }
}
