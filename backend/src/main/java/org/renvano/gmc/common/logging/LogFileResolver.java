package org.renvano.gmc.common.logging;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public interface LogFileResolver {
    /**
     * @param slf4jLoger Logger to test for matching.
     */
    public boolean matches(@NotNull Logger slf4jLoger);

    /**
     * @param slf4jLoger Logger to extract path from.
     */
    public @Nullable String filePath(@NotNull Logger slf4jLoger) throws Exception;
}
