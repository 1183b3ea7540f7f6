/*
 * Lets Spring's type conversion turn strings into IgniteUuid, returning null for null or empty
 * input.
 */
package org.renvano.gmc.config;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.lang.IgniteUuid;
import org.springframework.core.convert.converter.Converter;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Component
public class StringToIgniteUuidConverter implements Converter<String, IgniteUuid> {
    @Override
    @Nullable
    public IgniteUuid convert(String src) {
        // A whitespace-only string is not empty, so it is trimmed to "" and still passed to
        // fromString.
        return StringUtils.isEmpty(src) ? null : IgniteUuid.fromString(src.trim());
    }

}
