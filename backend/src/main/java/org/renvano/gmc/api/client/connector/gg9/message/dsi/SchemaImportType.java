/*
 * Kind of source a schema import request targets: JDBC or Apache Iceberg.
 */
package org.renvano.gmc.api.client.connector.gg9.message.dsi;

public enum SchemaImportType {
    JDBC, APACHE_ICEBERG;
}
