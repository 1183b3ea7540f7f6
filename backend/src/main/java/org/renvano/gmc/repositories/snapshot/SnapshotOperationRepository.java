package org.renvano.gmc.repositories.snapshot;

import com.querydsl.core.types.dsl.NumberPath;

import java.util.UUID;

import org.apache.ignite.lang.IgniteUuid;
import org.apache.ignite.springdata.repository.config.Query;
import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.snapshot.QSnapshotOperationInfo;
import org.renvano.gmc.dto.snapshot.SnapshotOperationInfo;
import org.renvano.gmc.dto.snapshot.SnapshotOperationInfoId;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.repositories.BetweenTimestampBinding;
import org.renvano.gmc.springdata.GccRepository;
import org.springframework.data.querydsl.QuerydslPredicateExecutor;
import org.springframework.data.querydsl.binding.QuerydslBinderCustomizer;
import org.springframework.data.querydsl.binding.QuerydslBindings;

/**
 * Repository for snapshot operations.
 */
@RepositoryConfig(cacheName = "SnapshotOperationInfoCache", igniteInstance = "USERS_IGNITE")
public interface SnapshotOperationRepository extends GccRepository<SnapshotOperationInfo, SnapshotOperationInfoId>,
    QuerydslPredicateExecutor<SnapshotOperationInfo>, QuerydslBinderCustomizer<QSnapshotOperationInfo> {
    /**
     * Find Snapshot operation information by operation id or throw exceptions.
     *
     * @param clusterId Cluster id.
     * @param opId Operation id.
     * @return Snapshot operation information.
     */
    default SnapshotOperationInfo findOperationOrThrow(UUID clusterId, IgniteUuid opId) {
        return findById(new SnapshotOperationInfoId().setClusterId(clusterId).setOperationId(opId))
            .orElseThrow(() -> new EntityNotFoundException(GmcMessageSource.message("err.snapshot-operation-not-found-by-id", opId)));
    }

    /**
     * Update hanged operations status.
     *
     * @param boundary Operation start time upper bound.
     * @param fromStatus Snapshot operation status from which hanged operation updated.
     * @param toStatus Snapshot operation status to which hanged operation will be updated.
     * @return Count of updated snapshot operations.
     */
    @Query("UPDATE SnapshotOperationInfo SET status = $3 WHERE status = $2 AND startedAt < $1")
    long updatedHangedSnapshotOperations(long boundary, String fromStatus, String toStatus);

    /** {@inheritDoc} */
    @Override default void customize(QuerydslBindings bindings, QSnapshotOperationInfo root) {
        bindings.excluding(root.clusterId, root.operationId, root.snapshotId, root.full, root.operationProgress, root.failureReason);
        bindings.bind(root.scheduleName).firstOptional((path, value) ->
            value.map(path::containsIgnoreCase));
        bindings.bind(root.startedAt).all(new BetweenTimestampBinding());
        bindings.bind(root.duration).first((NumberPath<Long> path, Long duration) ->
            path.goe(duration).or(path.isNull().and(root.startedAt.loe(System.currentTimeMillis() - duration))));
    }
}
