package org.renvano.gmc.dto.compute;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import lombok.Data;
import org.apache.ignite.lang.IgniteUuid;

/**
 * Compute task state reported by the agent.
 */
@Data
public class TaskInfo {
    /** Task session id. */
    private IgniteUuid sessionId;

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

    /** Id of the node that reduces the task. */
    private UUID reducerId;

    /** Nodes the jobs run on. */
    private Collection<UUID> jobNodes;

    /** Stack trace of a failed task. */
    private String stacktrace;

    /** Version of the state (time of the report). */
    private long version;

    /** Task session attributes. */
    private Map<String, String> attributes;
}
