/*
 * Matches no logger, so the facade never selects this resolver, and its filePath only returns
 * null.
 */
package org.renvano.gmc.common.logging;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class LogbackFileResolver implements LogFileResolver {
    /** {@inheritDoc} */
    @Override public boolean matches(@NotNull Logger slf4jLoger) {
        return false;
    }

    /** {@inheritDoc} */
    @Override public @Nullable String filePath(@NotNull Logger slf4jLoger) {
        return null;
    }
}
