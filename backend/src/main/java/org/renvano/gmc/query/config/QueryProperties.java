/*
 * Binds settings under the "query.grid" prefix into a validated Spring configuration bean that
 * holds the result page size and the query execution timeout. Each setting falls back to the
 * constants below, 1000 rows and one minute, when it is not configured. The page size must be
 * positive, and the chained accessors return this instance from setters.
 */
package org.renvano.gmc.query.config;

import jakarta.validation.constraints.Positive;

import java.time.Duration;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.annotation.Validated;

/** Query properties. */
@Data
@Accessors(chain = true)
@Validated
@Configuration
@ConfigurationProperties(prefix = "query.grid")
public class QueryProperties {
    /** Default page size. */
    private static final int DEFAULT_QUERIES_PAGESIZE = 1000;

    /** Default query execution timeout. */
    private static final Duration DEFAULT_QUERY_EXECUTION_TIMEOUT = Duration.ofMinutes(1);

    /** Page size. */
    @Positive
    private int pagesize = DEFAULT_QUERIES_PAGESIZE;

    /** Query execution timeout. */
    private Duration queryExecutionTimeout = DEFAULT_QUERY_EXECUTION_TIMEOUT;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(QueryProperties.class, this);
    }
}
