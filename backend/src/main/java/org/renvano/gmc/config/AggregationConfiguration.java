/*
 * Registers an aggregate metric processor that derives the SQL memory quota free-memory percentage
 * metric from the free and maximum memory metrics, named by the three constants below.
 */
package org.renvano.gmc.config;

import org.renvano.gmc.services.metric.parser.aggregation.processor.AggregateNodeMetricProcessor;
import org.renvano.gmc.services.metric.parser.aggregation.processor.PercentMetricProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

/**
 * Configuration of the system metric aggregation rules.
 */
@Configuration
public class AggregationConfiguration {
    public static final String SQL_QUOTA_FREE_MEM_PERCENTAGE = "sql.memory.quotas.freeMemPercentage";

    public static final String SQL_QUOTA_FREE_MEM = "sql.memory.quotas.freeMem";

    public static final String SQL_QUOTA_MAX_MEM = "sql.memory.quotas.maxMem";

    @Order(2)
    @Bean
    public AggregateNodeMetricProcessor sqlMemoryQuotaProcessor() {
        return new PercentMetricProcessor(SQL_QUOTA_FREE_MEM_PERCENTAGE, SQL_QUOTA_FREE_MEM, SQL_QUOTA_MAX_MEM);
    }
}
