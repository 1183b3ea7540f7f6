package org.renvano.gmc.api.client.connector.ignite3.exception;

/**
 * SQL script parsing exception.
 */
public class SqlScriptParsingException extends RuntimeException {
}
