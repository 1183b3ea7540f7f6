/*
 * Parses the quoted WITH section of a CREATE TABLE statement into a key/value map, lets callers
 * add or read entries, and rebuilds the statement with the map as its new WITH clause. Keys read
 * from the query are lowercased, and lookups lowercase their key, so reading parsed keys is
 * case-insensitive.
 */
package org.renvano.gmc.springdata.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.internal.util.typedef.F;

class CreateTableQuery {
    private final String qryStr;

    private final Map<String, String> extraParams;

    public CreateTableQuery(String qryStr) {
        this.qryStr = qryStr;
        // Parsing happens once here; afterwards only the map changes, while qryStr stays as given
        // and is reused when the statement is rebuilt.
        this.extraParams = extractParameters(qryStr);
    }

    public void addExtraParameter(String key, String val) {
        extraParams.put(key, val);
    }

    public String getExtraParameterValue(String key) {
        return extraParams.get(toKey(key));
    }

    public String getCreateTableQuery() {
        int withIdx = StringUtils.indexOfIgnoreCase(qryStr, "with");

        if (withIdx == -1)
            return qryStr;

        String extraParamsQry = extraParams.entrySet()
            .stream()
            .map((e) -> e.getKey() + '=' + e.getValue())
            .collect(Collectors.joining(","));

        // Keeps everything up to and including the first "with", then appends the pairs joined by
        // commas in HashMap iteration order, wrapped in quotes and ended with a semicolon.
        return qryStr.substring(0, withIdx + 4) + " \"" + extraParamsQry + "\";";
    }

    private Map<String, String> extractParameters(String qryStr) {
        // Whitespace is removed everywhere, values included, so WITH "template=partitioned,
        // backups=1" yields {template=partitioned, backups=1}; pieces without '=' are dropped.
        qryStr = qryStr.replaceAll("\\s", "");
        int fromIdx = StringUtils.indexOfIgnoreCase(qryStr, "with\"");
        if (fromIdx == -1)
            return new HashMap<>();
        int toIdx = qryStr.lastIndexOf('\"');

        String withSection = qryStr.substring(fromIdx + 5, toIdx);

        if (!F.isEmpty(withSection)) {
            String[] split = withSection.split(",");
            Map<String, String> params = new HashMap<>(split.length);

            for (String s : split) {
                int sepIdx = s.indexOf("=");
                if (sepIdx > -1) {
                    params.put(toKey(s.substring(0, sepIdx)), s.substring(sepIdx + 1));
                }
            }
            return params;
        }
        // Must stay mutable: extra parameters are added later.
        return new HashMap<>();
    }

    private String toKey(String key) {
        return key.toLowerCase();
    }
}
