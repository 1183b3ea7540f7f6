package org.renvano.gmc.common.logging;

import java.io.File;

import org.apache.ignite.internal.util.typedef.internal.U;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.routing.RoutingAppender;
import org.apache.logging.log4j.core.config.AppenderControl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class Log4J2FileResolver implements LogFileResolver {
    /** Name of the wrapped logger field inside the SLF4J adapter. */
    private static final String INNER_LOGGER_FIELD = "logger";

    /** {@inheritDoc} */
    @Override public boolean matches(@NotNull Logger slf4jLoger) {
        return isLog4jLogger(slf4jLoger) ||
            isLog4jLogger(U.field(slf4jLoger, INNER_LOGGER_FIELD));
    }

    private static boolean isLog4jLogger(Object o) {
        return o instanceof org.apache.logging.log4j.Logger;
    }

    private static boolean isCoreLog4jLogger(Object o) {
        return o instanceof org.apache.logging.log4j.core.Logger;
    }

    /** {@inheritDoc} */
    @Override public @Nullable String filePath(@NotNull Logger slf4jLoger) {
        org.apache.logging.log4j.core.Logger coreLogger = extractCoreLogger(slf4jLoger);

        if (coreLogger == null)
            return null;

        String result = coreLog4jFilePath(coreLogger);

        return result != null ? normalize(result) : null;
    }

    /**
     * Slf4J wraps a real core Log4J2 logger inside an
     * SLF4J-version-specific implementation.  Therefore, to get the actual core
     * logger we:
     *   1. Check the outer logger itself (`slf4jLoger`) - may already be the core one.
     *   2. Check the inner field (`logger`) inside the adapter - the typical wrapper case.
     *   3. Give up if neither is a core Log4J2 logger.
     */
    private @Nullable org.apache.logging.log4j.core.Logger extractCoreLogger(@NotNull Logger slf4jLoger) {
        if (isCoreLog4jLogger(slf4jLoger))
            return (org.apache.logging.log4j.core.Logger)slf4jLoger;

        Object inner = U.field(slf4jLoger, INNER_LOGGER_FIELD);

        if (isCoreLog4jLogger(inner))
            return (org.apache.logging.log4j.core.Logger)inner;

        return null;
    }

    /** Walks up the logger hierarchy and returns the file of the first file-based appender found. */
    private static String coreLog4jFilePath(org.apache.logging.log4j.core.Logger log4jLogger) {
        for (org.apache.logging.log4j.core.Logger log = log4jLogger; log != null; log = log.getParent()) {
            for (Appender a : log.getAppenders().values()) {
                if (a instanceof FileAppender)
                    return ((FileAppender)a).getFileName();

                if (a instanceof RollingFileAppender)
                    return ((RollingFileAppender)a).getFileName();

                if (a instanceof RoutingAppender) {
                    RoutingAppender routing = (RoutingAppender)a;

                    for (AppenderControl control : routing.getAppenders().values()) {
                        Appender innerApp = control.getAppender();

                        if (innerApp instanceof FileAppender)
                            return ((FileAppender)innerApp).getFileName();

                        if (innerApp instanceof RollingFileAppender)
                            return ((RollingFileAppender)innerApp).getFileName();
                    }
                }
            }
        }

        return null;
    }

    /**
     * It is known that Windows OS supports both forward slash and backward slash path separators,
     * which can lead to accidental misconfiguration in app properties (for user convenience
     * we provide this normalization).
     */
    private static String normalize(String path) {
        if (!U.isWindows())
            return path;

        return path.replace('/', File.separatorChar);
    }
}
