package org.renvano.gmc.api.client.connector.ignite3.message;

/**
 * SQL result column description.
 *
 * @param fieldName Name.
 * @param fieldTypeName Type name.
 * @param typeName Type.
 * @param schemaName Schema name.
 */
public record SqlField(
  String fieldName,
  String fieldTypeName,
  String typeName,
  String schemaName
) {
}
