/*
 * Immutable column description; Lombok's @Value generates getters, equals and hashCode, and
 * @Builder provides construction.
 */
package org.renvano.gmc.api.client.connector.gg9.message.dsi;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@Builder
public class ExternalColumn {
  String name;
  String sourceType;
  @Nullable String defaultValue;
  boolean nullable;
  boolean isAutoIncrement;
}
