/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client,
 * webclient flavour): model "FlushRequest" of the GridGain 9 stand-in.
 */
package org.apache.ignite.rest.client.model;

import java.time.OffsetDateTime;

/**
 * Replication flush point.
 */
public class FlushRequest {
  /** Time up to which the source data must be replicated. */
  private OffsetDateTime flushPoint;

  public FlushRequest flushPoint(OffsetDateTime flushPoint) {
    this.flushPoint = flushPoint;
    return this;
  }

  public OffsetDateTime getFlushPoint() {
    return flushPoint;
  }
}
