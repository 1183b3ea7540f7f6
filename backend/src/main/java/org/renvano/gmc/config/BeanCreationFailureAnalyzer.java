/*
 * Turns a BeanCreationException that stops startup into a Spring Boot failure report. It takes the
 * first throwable in the exception's cause list whose class is exactly BeanCreationException and
 * reports it with a fixed description and no suggested action.
 */
package org.renvano.gmc.config;

import org.apache.ignite.internal.util.typedef.X;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.boot.diagnostics.AbstractFailureAnalyzer;
import org.springframework.boot.diagnostics.FailureAnalysis;

/**
 * Custom Failure Analyzer for {@link BeanCreationException} to display causes for such exception
 */
public class BeanCreationFailureAnalyzer extends AbstractFailureAnalyzer<BeanCreationException> {

    /** {@inheritDoc} */
    @Override protected FailureAnalysis analyze(final Throwable rootFailure, final BeanCreationException cause) {
        // The exact class check skips subclasses such as UnsatisfiedDependencyException; returning
        // null lets other failure analyzers handle the error.
        return X.getThrowableList(cause)
            .stream()
            .filter(throwable -> throwable.getClass().equals(BeanCreationException.class))
            .findFirst()
            .map(e -> new FailureAnalysis("Failed to create a bean from a bean definition", null, e)).orElse(null);
    }
}
