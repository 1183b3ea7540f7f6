/*
 * Five fixed constants naming Iceberg catalog kinds, with no fields or behavior.
 */
package org.renvano.gmc.api.client.connector.gg9.message.dsi;

public enum IcebergType {
  REST,
  JDBC,
  HADOOP,
  HIVE,
  NESSIE,
}
