/*
 * Mutable settings bean with Lombok-generated getters, chainable setters and equals; the nested
 * Limit pairs a count with a timestamp field name.
 */
package org.renvano.gmc.springdata;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;

@Data
@Accessors(chain = true)
public class GccRepositoryConfiguration {
    /**
     * Defaults to an immutable empty list, so callers must set a new list rather than add to this
     * one.
     */
    private List<String> initScript = Collections.emptyList();
    private Duration createExpirationTimeout;
    private Limit limit = new Limit();
    private Duration touchExpirationTimeout;
    private String dataRegionName;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GccRepositoryConfiguration.class, this);
    }

    @Data
    @Accessors(chain = true)
    public static class Limit {
        private Long count;
        private String timestampField;
    }
}
