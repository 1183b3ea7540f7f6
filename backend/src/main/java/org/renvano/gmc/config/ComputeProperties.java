package org.renvano.gmc.config;

import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;

import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.annotation.Validated;

@Data
@Accessors(chain = true)
@Validated
@RefreshScope
@Configuration
@ConfigurationProperties(prefix = "compute.grid")
public class ComputeProperties {
    private static final long DEFAULT_TASK_UPDATE_TIMEOUT = TimeUnit.MINUTES.toMillis(1);

    private static final long DEFAULT_TASK_EXECUTION_TIMEOUT = TimeUnit.MINUTES.toMillis(10);

    private static final int DEFAULT_TASKS_PAGESIZE = 1000;

    /** Timeout to update in-progress tasks from ignite. */
    @PositiveOrZero
    private long taskPullTimeout = DEFAULT_TASK_UPDATE_TIMEOUT;

    /** Timeout after which in-progress task will be considered outdated. */
    @PositiveOrZero
    private long taskExecutionTimeout = DEFAULT_TASK_EXECUTION_TIMEOUT;

    /** Page size used when fetching compute tasks. */
    @Positive
    private int tasksPagesize = DEFAULT_TASKS_PAGESIZE;

    /**
     * If some tasks became outdated (finished but still in IN_PROGRESS state),
     * they will be updated once per iteration of this pagesize.
     */
    @Positive
    private int outdatedTasksJobPagesize = 1000;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(ComputeProperties.class, this);
    }
}
