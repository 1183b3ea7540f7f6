package org.renvano.gmc.api.client.connector.gg9.message.dsi;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

/** Index of a table in an external schema. */
@Value
@NonFinal
@Builder
public class ExternalIndex {
  /** Index name. */
  String name;
  /** Index type. */
  IndexType type;
  /** Indexed columns. */
  List<String> columns;
}
