package org.renvano.gmc.connector.ignite3.query.config;

import java.time.Duration;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/** Connector SQL properties. */
@Configuration
@ConfigurationProperties(prefix = "connector.sql")
@Data
@Accessors(chain = true)
public class QueryConnectorConfiguration {
    /** Default sql statements timeout. */
    public static final Duration DEFAULT_SQL_EXECUTE_TIMEOUT = Duration.ofHours(1);
    /** Default sql query timeout. */
    public static final Duration DEFAULT_SQL_QUERY_TIMEOUT = Duration.ofHours(1);
    /** Default sql fetch timeout. */
    public static final Duration DEFAULT_SQL_FETCH_TIMEOUT = Duration.ofMinutes(10);
    /** Default cursor timeout. */
    public static final Duration DEFAULT_CURSOR_TIMEOUT = Duration.ofHours(1);

    /** Ignite SQL execute timeout. */
    private Duration executeTimeout = DEFAULT_SQL_EXECUTE_TIMEOUT;
    /** Ignite SQL query timeout. */
    private Duration queryTimeout = DEFAULT_SQL_QUERY_TIMEOUT;
    /** Ignite SQL fetch timeout. */
    private Duration fetchTimeout = DEFAULT_SQL_FETCH_TIMEOUT;
    /** Ignite SQL cursor timeout. */
    private Duration cursorTimeout = DEFAULT_CURSOR_TIMEOUT;
}
