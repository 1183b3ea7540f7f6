package org.renvano.gmc.web.mapper;

import org.renvano.gmc.dto.compute.TaskSession;

/**
 * Compute task sessions mapper.
 */
public final class TaskMapper {
    /** */
    private TaskMapper() {
        // No-op.
    }

    /**
     * @param ses Stored task session.
     * @return Task session for the UI (without the internal version).
     */
    public static TaskSession taskSessionToResponse(TaskSession ses) {
        return new TaskSession()
            .setId(ses.getId())
            .setClusterId(ses.getClusterId())
            .setTaskName(ses.getTaskName())
            .setCreatedBy(ses.getCreatedBy())
            .setStatus(ses.getStatus())
            .setStartedAt(ses.getStartedAt())
            .setEndedAt(ses.getEndedAt())
            .setDuration(ses.getDuration())
            .setReducerId(ses.getReducerId())
            .setJobNodes(ses.getJobNodes())
            .setStacktrace(ses.getStacktrace());
    }
}
