/*
 * Holds one scope's sampling settings: a label, a sampling rate and the scopes to include. Lombok
 * generates accessors, equals and hashCode, and its chained setters return this.
 */
package org.renvano.gmc.dto.tracing;

import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;

@Data
@Accessors(chain = true)
public class TracingConfiguration {
    private String scope;
    private String label;
    private double samplingRate;
    private Set<String> includedScopes;

    @Override public String toString() {
        return S.toString(TracingConfiguration.class, this);
    }
}
