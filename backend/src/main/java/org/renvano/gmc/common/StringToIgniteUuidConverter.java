package org.renvano.gmc.common;

import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.lang.IgniteUuid;
import org.springframework.core.convert.converter.Converter;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

/**
 * Converts String to IgniteUuid.
 */
@Component
public class StringToIgniteUuidConverter implements Converter<String, IgniteUuid> {
    /**
     * Converts String to IgniteUuid
     *
     * @param src String to convert
     * @return IgniteUuid, or {@code null} if the string is empty
     */
    @Nullable
    @Override public IgniteUuid convert(String src) {
        return F.isEmpty(src) ? null : IgniteUuid.fromString(src.trim());
    }
}
