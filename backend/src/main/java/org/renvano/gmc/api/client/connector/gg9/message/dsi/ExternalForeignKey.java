/*
 * Immutable pairing of a table name with an ordered list of field names, built through Lombok's
 * builder.
 */
package org.renvano.gmc.api.client.connector.gg9.message.dsi;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@Builder
public class ExternalForeignKey {
  String tableName;
  List<String> fields;
}
