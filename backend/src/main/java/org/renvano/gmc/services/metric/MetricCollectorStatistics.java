package org.renvano.gmc.services.metric;

import java.util.concurrent.Executor;

import org.renvano.gmc.common.Utils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

/**
 * Exposes statistics for metric collector service into JMX.
 */
@ManagedResource(
    objectName = "org.renvano.control.services.metric:name=MetricCollectorStatistics",
    description = "Metrics collector statistics"
)
@Component
public class MetricCollectorStatistics {
    /** */
    private final Executor saveMetricThreadPoolExecutor;

    /**
     * @param saveMetricThreadPoolExecutor Thread pool for saving metrics.
     */
    MetricCollectorStatistics(
        @Qualifier("saveMetricThreadPoolExecutor") Executor saveMetricThreadPoolExecutor
    ) {
        this.saveMetricThreadPoolExecutor = saveMetricThreadPoolExecutor;
    }

    /**
     * @return Number of tasks in the queue of thread pool executor that handles requests to save metrics.
     */
    @ManagedAttribute(description = "Number of tasks in the metric thread pool executor's queue.")
    public int getExecutorQueueSize() {
        return Utils.getExecutorQueueSize(saveMetricThreadPoolExecutor);
    }
}
