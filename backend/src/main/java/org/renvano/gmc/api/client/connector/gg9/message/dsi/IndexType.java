/*
 * Three fixed index kinds, declared as bare constants with no fields or behavior.
 */
package org.renvano.gmc.api.client.connector.gg9.message.dsi;

public enum IndexType {
  DEFAULT,
  SORTED,
  HASH,
}
