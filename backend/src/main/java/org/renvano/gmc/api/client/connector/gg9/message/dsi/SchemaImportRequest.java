/*
 * Immutable connection settings for a schema import, built through Lombok's builder; Bean
 * Validation requires a type and a URI, while the other fields are left nullable.
 */
package org.renvano.gmc.api.client.connector.gg9.message.dsi;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.jetbrains.annotations.Nullable;

@Value
@NonFinal
@Builder
public class SchemaImportRequest {
    @NotNull
    SchemaImportType type;

    @Nullable
    String jdbcDriverFileName;

    @Nullable
    String jdbcDriverClass;

    @Nullable
    IcebergType icebergType;

    @Nullable
    String icebergRef;

    @Nullable
    String icebergWarehouse;

    @Nullable
    String icebergCatalogName;

    @NotEmpty
    String uri;

    @Nullable
    String username;

    @Nullable
    String password;
}
