/*
 * Holds one timestamped text value that a span keeps in its annotation list. Setters return this
 * so calls can be chained. Two annotations are equal only when both timestamp and value match, and
 * a null value equals only another null.
 */
package org.renvano.gmc.dto.tracing;

import java.util.Objects;

import org.apache.ignite.internal.util.typedef.internal.S;

public class Annotation {
    private long ts;
    private String val;

    public long getTimestamp() {
        return ts;
    }

    public Annotation setTimestamp(long ts) {
        this.ts = ts;
        return this;
    }

    public String getValue() {
        return val;
    }

    public Annotation setValue(String val) {
        this.val = val;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        Annotation that = (Annotation)o;

        return ts == that.ts && Objects.equals(val, that.val);
    }

    @Override public int hashCode() {
        return Objects.hash(ts, val);
    }

    @Override public String toString() {
        return S.toString(Annotation.class, this);
    }
}
