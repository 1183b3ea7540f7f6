package org.renvano.gmc.config;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import org.renvano.gmc.services.metric.MetricCollectorService;
import org.renvano.gmc.services.metric.MetricService;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
@EnableScheduling
@AllArgsConstructor
@ConditionalOnProperty(name = "control.scheduling.enabled", matchIfMissing = true)
public class SchedulingConfiguration implements SchedulingConfigurer {
    /** Retry delay. */
    private final static Duration RETRY_DELAY = Duration.ofMinutes(10);

    private final MetricConfiguration metricCfg;

    /** Metric collector. */
    private final MetricCollectorService metricCollectorSrvc;

    /** Metric service. */
    private final MetricService metricSrvc;

    /** Configures scheduled tasks. */
    @Override public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        taskRegistrar.addTriggerTask(metricCollectorSrvc::pullMetrics, fixedDelay(() -> metricCfg.getMetricCollector().getPullInterval().toMillis()));
    }

    /**
     * @param c Period supplier.
     * @return Fixed delay trigger which calculate it own trigger time based on raise of previous trigger.
     */
    private Trigger fixedDelay(Supplier<Long> c) {
        return (ctx) -> {
            Instant lastExecution = ctx.lastScheduledExecution();

            if (lastExecution == null)
                return Instant.now();

            return Instant.from(lastExecution).plusMillis(c.get());
        };
    }

    /**
     * Create trigger that will run at the start of each day.
     *
     * @return Trigger than fires at the start of each day and also when {@link SchedulingConfiguration} is loaded first
     *  time since execution time won't be set.
     */
    protected Trigger startOfDayOrStartup() {
        return (ctx) -> {
            Instant lastExecution = ctx.lastScheduledExecution();

            if (lastExecution == null)
                return Instant.now();

            return lastExecution
                .atZone(TimeZone.getDefault().toZoneId())
                .truncatedTo(ChronoUnit.DAYS)
                .plus(Duration.ofDays(1))
                .toInstant();
        };
    }
}
