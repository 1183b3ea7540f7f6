/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client,
 * webclient flavour): model "StartStopReplicationRequest" of the GridGain 9 stand-in.
 */
package org.apache.ignite.rest.client.model;

import java.util.List;

/**
 * Tables to start or stop replicating.
 */
public class StartStopReplicationRequest {
  /** Table names, all if empty. */
  private List<String> tables;

  public StartStopReplicationRequest tables(List<String> tables) {
    this.tables = tables;
    return this;
  }

  public List<String> getTables() {
    return tables;
  }
}
