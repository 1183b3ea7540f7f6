/*
 * Querydsl binder customizer for running queries that filters on everything the repository allows
 * except startedAt.
 */
package org.renvano.gmc.ai3.query.repository;

import org.renvano.gmc.ai3.query.dto.QRunningQuery;
import org.springframework.data.querydsl.binding.QuerydslBinderCustomizer;
import org.springframework.data.querydsl.binding.QuerydslBindings;

public class RunningQueryWithoutStartedAtCustomizer implements QuerydslBinderCustomizer<QRunningQuery> {

    @Override
    public void customize(QuerydslBindings bindings, QRunningQuery root) {
        // Delegates to the repository's static variant so that both binding sets share the same
        // default rules.
        RunningQueryRepository.customizeWithoutStartedAt(bindings, root);
    }
}
