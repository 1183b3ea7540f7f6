/*
 * The kinds of query a session can record, UNKNOWN included.
 */
package org.renvano.gmc.query.dto;

public enum QueryInfoType {
    SPI,
    SCAN,
    SQL,
    SQL_FIELDS,
    TEXT,
    SET,
    INDEX,
    VECTOR,
    UNKNOWN;
}
