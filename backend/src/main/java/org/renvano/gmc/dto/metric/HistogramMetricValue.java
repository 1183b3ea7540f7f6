/*
 * Holds per-key histogram data in compact form: one shared, sorted array of bucket bounds, plus an
 * array of values for each key aligned to those bounds. The constructor builds this from nested
 * maps, and getValues turns it back into maps.
 */
package org.renvano.gmc.dto.metric;

import java.util.Collections;
import java.util.Map;

import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.apache.ignite.internal.util.typedef.internal.U;

public class HistogramMetricValue {
  private long[] bounds;
  private Map<String, Number[]> values;

  public HistogramMetricValue() {
  }

  public HistogramMetricValue(Map<String, Map<Long, Number>> values) {
    // Bounds are the union of every inner map's keys, deduplicated and sorted; for example,
    // {a:{10:1}, b:{5:2,10:3}} gives [5,10].
    this.bounds = values.values().stream().flatMap(map -> map.keySet().stream()).distinct().sorted().mapToLong(Long::longValue).toArray();
    this.values = U.newHashMap(values.size());
    values.forEach((consistentId, valuesByBound) -> {
      Number[] val = new Number[bounds.length];
      for (int i = 0; i < bounds.length; i++) {
        // A bound missing for this key stores null, so a's array becomes [null,1].
        val[i] = valuesByBound.get(bounds[i]);
      }
      this.values.put(consistentId, val);
    });
  }

  public Map<String, Map<Long, Number>> getValues() {
    Map<String, Map<Long, Number>> result = U.newHashMap(values.size());
    values.keySet().forEach(consistentId -> result.put(consistentId, getValues(consistentId)));
    return result;
  }

  public Map<Long, Number> getValues(String consistentId) {
    Number[] values = this.values.get(consistentId);
    // A key with no stored array, or an empty one, yields an immutable empty map.
    if (F.isEmpty(values)) return Collections.emptyMap();
    Map<Long, Number> valuesByBound = U.newHashMap(bounds.length);
    for (int i = 0; i < bounds.length; i++) {
      Number val = values[i];
      // Skipping nulls restores the original inner map, so a maps back to {10:1}.
      if (val != null)
        valuesByBound.put(bounds[i], val);
    }
    return valuesByBound;
  }

  @Override
  public String toString() {
    return S.toString(HistogramMetricValue.class, this);
  }
}
