package org.renvano.gmc.connector.ignite3.query.dto;

/**
 * Type of a query as named in the "type" field of Ignite 3 query events (Ignite's SQL query types).
 */
public enum QueryType {
    /** Query that returns rows. */
    QUERY,

    /** Data modification statement. */
    DML,

    /** Data definition statement. */
    DDL,

    /** EXPLAIN statement. */
    EXPLAIN,

    /** Transaction control statement. */
    TX_CONTROL,

    /** KILL statement. */
    KILL
}
