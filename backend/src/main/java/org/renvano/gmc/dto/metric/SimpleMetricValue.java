/*
 * Holds one number per string key and stores the given map reference directly, with no copy.
 * setValues returns this instance, so calls can be chained.
 */
package org.renvano.gmc.dto.metric;

import java.util.Map;

import org.apache.ignite.internal.util.typedef.internal.S;

public class SimpleMetricValue {
  private Map<String, Number> values;

  public SimpleMetricValue() {
  }

  public SimpleMetricValue(Map<String, Number> values) {
    this.values = values;
  }

  public Map<String, Number> getValues() {
    return values;
  }

  public SimpleMetricValue setValues(Map<String, Number> values) {
    this.values = values;
    return this;
  }

  @Override
  public String toString() {
    return S.toString(SimpleMetricValue.class, this);
  }
}
