/*
 * Response object that carries a stack trace as text. Lombok generates the no-arg and all-args
 * constructors, getters, setters that return this for chaining, and equals/hashCode over that
 * field.
 */
package org.renvano.gmc.dto;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 *  Failed reason DTO.
 */
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
@Accessors(chain = true)
public class FailedReasonResponse {
    /** Stacktrace. */
    private String stacktrace;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(FailedReasonResponse.class, this);
    }
}
