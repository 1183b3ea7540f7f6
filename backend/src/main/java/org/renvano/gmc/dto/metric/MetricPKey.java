/*
 * Immutable composite key for one metric sample, identified by cluster, metric id and timestamp;
 * equals and hashCode both use all three fields, so it behaves consistently as a hash key.
 */
package org.renvano.gmc.dto.metric;

import java.util.Objects;
import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;

public class MetricPKey {
  private final UUID clusterId;
  private final long metricId;
  private final long ts;

  public MetricPKey(UUID clusterId, long metricId, long ts) {
    this.clusterId = clusterId;
    this.metricId = metricId;
    this.ts = ts;
  }

  public UUID getClusterId() {
    return clusterId;
  }

  public long getMetricId() {
    return metricId;
  }

  public long getTimestamp() {
    return ts;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Uses an exact class match, so an instance of a subclass never equals a MetricPKey.
    if (o == null || getClass() != o.getClass()) return false;
    MetricPKey key = (MetricPKey)o;
    // Objects.equals lets two keys with null cluster ids compare equal.
    return metricId == key.metricId &&
        ts == key.ts &&
        Objects.equals(clusterId, key.clusterId);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields equals compares, keeping equal keys in the same bucket.
    return Objects.hash(clusterId, metricId, ts);
  }

  @Override
  public String toString() {
    return S.toString(MetricPKey.class, this);
  }
}
