/*
 * Gives task session filter bindings as a standalone customizer delegating to
 * TaskSessionRepository.customizeWithoutStartedAt, so startedAt parameters add no predicate.
 */
package org.renvano.gmc.repositories.compute;

import org.renvano.gmc.dto.compute.QTaskSession;
import org.springframework.data.querydsl.binding.QuerydslBinderCustomizer;
import org.springframework.data.querydsl.binding.QuerydslBindings;

/**
 * TaskSessionRepository QueryDSL bindings for search by attributes.
 */
public class TaskSessionWithoutStartedAtCustomizer implements QuerydslBinderCustomizer<QTaskSession> {
    /** {@inheritDoc} */
    @Override
    public void customize(QuerydslBindings bindings, QTaskSession root) {
        TaskSessionRepository.customizeWithoutStartedAt(bindings, root);
    }
}
