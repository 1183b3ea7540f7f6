/*
 * Provides the QuerySession filter bindings without the startedAt binding, by delegating to the
 * repository's static customizeWithoutStartedAt for callers that handle the start time separately.
 */
package org.renvano.gmc.query.repository;

import org.renvano.gmc.query.dto.QQuerySession;
import org.springframework.data.querydsl.binding.QuerydslBinderCustomizer;
import org.springframework.data.querydsl.binding.QuerydslBindings;

public class QuerySessionWithoutStartedAtCustomizer implements QuerydslBinderCustomizer<QQuerySession> {
    @Override
    public void customize(QuerydslBindings bindings, QQuerySession root) {
        QuerySessionRepository.customizeWithoutStartedAt(bindings, root);
    }
}
