/*
 * Reads task sessions keyed by session ID plus cluster ID: one by key, a page per cluster, or
 * through a hand-built SQL join that keeps sessions having a matching attribute. Both binding
 * variants share defaultBindings and differ only in how startedAt is filtered.
 */
package org.renvano.gmc.repositories.compute;

import com.querydsl.core.types.Predicate;
import com.querydsl.sql.SQLSerializer;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.ignite.lang.IgniteUuid;
import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.compute.QTaskSession;
import org.renvano.gmc.dto.compute.QTaskSessionAttribute;
import org.renvano.gmc.dto.compute.TaskSession;
import org.renvano.gmc.dto.compute.TaskSessionKey;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.repositories.BetweenTimestampBinding;
import org.renvano.gmc.springdata.GccRepository;
import org.renvano.gmc.springdata.query.GccQueryPredicateExecutor;
import org.renvano.gmc.springdata.query.QueryPredicateExecutorImpl;
import org.renvano.gmc.springdata.query.QueryUtils;
import org.springframework.data.domain.Pageable;
import org.springframework.data.querydsl.binding.QuerydslBinderCustomizer;
import org.springframework.data.querydsl.binding.QuerydslBindings;

/**
 * Repository to access for entity {@link TaskSession}
 */
@RepositoryConfig(cacheName = "TaskSessionCache", igniteInstance = "COMPUTE_IGNITE")
public interface TaskSessionRepository extends GccRepository<TaskSession, TaskSessionKey>,
        GccQueryPredicateExecutor<TaskSession>, QuerydslBinderCustomizer<QTaskSession> {
    /**
     * @return task session with given ID and cluster ID.
     * @throws EntityNotFoundException If no such task session exists.
     */
    default TaskSession findTaskSession(UUID clusterId, IgniteUuid taskSesId) {
        // The key takes the session ID first and the cluster ID second, the reverse of the
        // parameter order.
        TaskSessionKey key = new TaskSessionKey(taskSesId, clusterId);
        // An absent entry raises EntityNotFoundException whose message is built from the whole
        // key.
        return findById(key).orElseThrow(() -> new EntityNotFoundException(GmcMessageSource.message("err.task-session-not-found-by-id", key)));
    }

    /** @return Task sessions for given cluster ID. */
    List<TaskSession> findByClusterId(UUID clusterId, Pageable pageable);

    /**
     * @param taskPred Task attributes predicate.
     * @param attrPred Attributes predicate.
     * @return Task sessions filtered by attributes predicate.
     */
    default List<TaskSession> findByAttributePredicate(Predicate taskPred, Predicate attrPred, Pageable pageable) {
        // The attribute predicate becomes an inner query of distinct session IDs, so a session
        // with several matching attributes joins only once.
        SQLSerializer subQry = new SQLSerializer(QueryPredicateExecutorImpl.CONFIGURATION);
        subQry.append("SELECT DISTINCT sessionId FROM " + QTaskSessionAttribute.taskSessionAttribute + " WHERE ");
        subQry.handle(attrPred);

        SQLSerializer qry = new SQLSerializer(QueryPredicateExecutorImpl.CONFIGURATION);
        // Selects each stored session value (_VAL) joined to the inner IDs, then the session
        // predicate follows AND.
        qry.append("SELECT " + QTaskSession.taskSession + "._VAL FROM " + QTaskSession.taskSession + ", (" + subQry + ") as s " +
            "WHERE " + QTaskSession.taskSession + ".id=s.sessionId AND ");
        qry.handle(taskPred);

        // Constants are gathered inner query first, then outer, matching placeholder order in the
        // SQL text; swapping them would bind wrong values.
        List<Object> params = subQry.getConstants();
        params.addAll(qry.getConstants());

        // The pageable goes after every bound value.
        params.addAll(Collections.singletonList(pageable));

        return QueryUtils.transformToList(query(QueryUtils.prepareQuery(qry.toString(), params)));
    }

    /** {@inheritDoc} */
    @Override
    default void customize(QuerydslBindings bindings, QTaskSession root) {
        // startedAt is filtered by BetweenTimestampBinding over all supplied values.
        bindings.bind(root.startedAt).all(new BetweenTimestampBinding());
        defaultBindings(bindings, root);
    }

    /** customizing QueryDSL predicate */
    static void customizeWithoutStartedAt(QuerydslBindings bindings, QTaskSession root) {
        defaultBindings(bindings, root);
        // Excluding startedAt after the defaults means a startedAt parameter adds no predicate
        // here.
        bindings.excluding(root.startedAt);
    }

    /**
     * Default querydsl bindings (except startedAt)
     * @param bindings QuerydslBindings
     * @param root root entity
     */
    static void defaultBindings(QuerydslBindings bindings, QTaskSession root) {
        bindings.excluding(root.id, root.stacktrace, root.version, root.reducerId, root.jobNodes, root.endedAt);

        // taskName and createdBy match as case-insensitive substrings of the first value; no
        // value, no predicate.
        bindings.bind(root.taskName, root.createdBy).firstOptional((path, optValue) ->
            optValue.map(path::containsIgnoreCase));

        bindings.bind(root.duration).first((numPath, optValue) -> {
            Long duration = optValue;

            // Matches a duration of at least the value, or no duration yet with start at least
            // that long ago: value 5000 at time 100000 also takes sessions with startedAt at most
            // 95000.
            return numPath.goe(duration).or(numPath.isNull().and(root.startedAt.loe(System.currentTimeMillis() - duration)));
        });
    }
}
