package org.renvano.gmc.dto.compute;

import java.util.Collection;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.apache.ignite.lang.IgniteUuid;

/**
 * Stored compute task session of a cluster.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TaskSession {
    /** Task session id. */
    private IgniteUuid id;

    /** Cluster id. */
    private UUID clusterId;

    /** Task name. */
    private String taskName;

    /** Subject that started the task. */
    private String createdBy;

    /** Status. */
    private TaskInfoStatus status;

    /** Start time in milliseconds. */
    private Long startedAt;

    /** End time in milliseconds. */
    private Long endedAt;

    /** Duration in milliseconds, set once the task ended. */
    private Long duration;

    /** Id of the node that reduces the task. */
    private UUID reducerId;

    /** Nodes the jobs run on. */
    private Collection<UUID> jobNodes;

    /** Stack trace of a failed task. */
    private String stacktrace;

    /** Version of the state. */
    private long version;

    /**
     * @param clusterId Cluster id.
     * @param task Task state reported by the agent.
     */
    public TaskSession(UUID clusterId, TaskInfo task) {
        this.clusterId = clusterId;
        id = task.getSessionId();
        taskName = task.getTaskName();
        createdBy = task.getCreatedBy();
        status = task.getStatus();
        startedAt = task.getStartedAt();
        endedAt = task.getEndedAt();
        duration = startedAt != null && endedAt != null ? endedAt - startedAt : null;
        reducerId = task.getReducerId();
        jobNodes = task.getJobNodes();
        stacktrace = task.getStacktrace();
        version = task.getVersion();
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(TaskSession.class, this);
    }
}
