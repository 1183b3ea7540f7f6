/*
 * Holds a table's cluster id, names, columns, indexes and optional primary zone, and stores its
 * zone list as a JSON string that Jackson reads and writes as a "zones" array.
 */
package org.renvano.gmc.dto.gg9.table;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;

import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Accessors(chain = true)
public class TableInfo {
    /**
     * Shared mapper, used only to convert zonesJson to and from a list.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private UUID clusterId;
    private String tableName;
    private String schemaName;
    private List<ColumnInfo> columns;
    private List<Index> indexes;

    /**
     * Hidden from JSON so zones are serialized only through getZones and setZones.
     */
    @JsonIgnore
    private String zonesJson;

    @Nullable
    private String primaryZone;

    @SneakyThrows
    @JsonGetter("zones")
    public List<String> getZones() {
        // When nothing has been set, null is returned rather than an empty list.
        if (zonesJson == null) {
            return null;
        }
        // Parses again on every call, so each call returns a new list; malformed text throws
        // unchecked.
        return mapper.readValue(zonesJson, new TypeReference<List<String>>(){});
    }

    @SneakyThrows
    @JsonSetter("zones")
    public TableInfo setZones(List<String> zones) {
        // Passing null stores the text "null", which getZones parses back to null.
        zonesJson = mapper.writeValueAsString(zones);

        return this;
    }
}
