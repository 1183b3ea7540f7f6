/*
 * Exposes the Ignite store of task session attributes, keyed by TaskSessionAttributeKey, with a
 * lookup of every attribute of one session, and decides how request parameters become QueryDSL
 * predicates over those attributes.
 */
package org.renvano.gmc.repositories.compute;

import java.util.Collection;

import org.apache.ignite.lang.IgniteUuid;
import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.compute.QTaskSessionAttribute;
import org.renvano.gmc.dto.compute.TaskSessionAttribute;
import org.renvano.gmc.dto.compute.TaskSessionAttributeKey;
import org.renvano.gmc.springdata.GccRepository;
import org.springframework.data.querydsl.binding.QuerydslBinderCustomizer;
import org.springframework.data.querydsl.binding.QuerydslBindings;

/**
 * Repository to access for entity {@link TaskSessionAttribute}
 */
@RepositoryConfig(cacheName = "TaskSessionAttributeCache", igniteInstance = "COMPUTE_IGNITE")
public interface TaskSessionAttributeRepository extends GccRepository<TaskSessionAttribute, TaskSessionAttributeKey>,
        QuerydslBinderCustomizer<QTaskSessionAttribute> {
    /** @return list of attributes for given session */
    Collection<TaskSessionAttribute> findBySessionId(IgniteUuid sessionId);

    /** {@inheritDoc} */
    @Override
    default void customize(QuerydslBindings bindings, QTaskSessionAttribute root) {
        // Parameters for sessionId or version produce no predicate, so request filters cannot
        // constrain on them; findBySessionId is the route for selecting by session.
        bindings.excluding(root.sessionId, root.version);
    }
}
