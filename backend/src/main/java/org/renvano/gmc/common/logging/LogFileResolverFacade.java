/*
 * Finds the file that an Ignite logger writes to by unwrapping Ignite's logger wrappers down to an
 * SLF4J logger and then asking per-backend resolvers for the path. Resolvers are created once, in
 * the static initializer, by reflection, and only when that backend's marker class can be loaded,
 * so a resolver built on a backend's classes is never loaded without that backend. Failures while
 * unwrapping or resolving are logged at debug level and returned as null instead of being thrown.
 */
package org.renvano.gmc.common.logging;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.ignite.IgniteLogger;
import org.apache.ignite.internal.GridLoggerProxy;
import org.apache.ignite.internal.util.typedef.internal.U;
import org.apache.ignite.logger.slf4j.Slf4jLogger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class has only static members, and Lombok makes its no-argument constructor private.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class LogFileResolverFacade {
    /** Logger. */
    private static final Logger log = LoggerFactory.getLogger("org.renvano.gmc.Logging");

    /** Log4J2 marker class name. */
    private static final String LOG4J2_MARKER_CLS = "org.apache.logging.log4j.Logger";

    /** Log4J2 file resolver class name. */
    private static final String LOG4J2_RESOLVER_CLS = "org.renvano.gmc.common.logging.Log4J2FileResolver";

    /** Logback marker class name. */
    private static final String LOGBACK_MARKER_CLS = "ch.qos.logback.classic.Logger";

    /** Logback file resolver class name. */
    private static final String LOGBACK_RESOLVER_CLS = "org.renvano.gmc.common.logging.LogbackFileResolver";

    /** Resolvers. */
    private static final List<LogFileResolver> RESOLVERS = new ArrayList<>();

    static {
        // No marker class - resolver class is not loaded.
        initResolver(LOG4J2_MARKER_CLS, LOG4J2_RESOLVER_CLS).ifPresent(RESOLVERS::add);

        // No marker class - resolver class is not loaded.
        initResolver(LOGBACK_MARKER_CLS, LOGBACK_RESOLVER_CLS).ifPresent(RESOLVERS::add);
    }

    /**
     * @param markerClsName Marker class name.
     * @param resolverClsName Resolver class name.
     */
    private static Optional<LogFileResolver> initResolver(String markerClsName, String resolverClsName) {
        try {
            // Loading the marker class checks that the backend is on the classpath; on a miss,
            // empty is returned before the resolver class, which links against that backend, is
            // touched.
            LogFileResolverFacade.class.getClassLoader().loadClass(markerClsName);
        } catch (ClassNotFoundException e) {
            if (log.isDebugEnabled())
                log.debug("Marker class {} not found, skipping corresponding log file resolver initialization", markerClsName);

            return Optional.empty();
        }

        try {
            @SuppressWarnings("unchecked")
            Class<LogFileResolver> cls = (Class<LogFileResolver>)LogFileResolverFacade.class.getClassLoader().loadClass(resolverClsName);

            // The resolver needs a public no-argument constructor; any reflection failure yields
            // empty and leaves that backend without a resolver.
            return Optional.of(cls.getConstructor().newInstance());
        } catch (ClassNotFoundException |
                NoSuchMethodException |
                InvocationTargetException |
                InstantiationException |
                IllegalAccessException e
        ) {
            if (log.isDebugEnabled())
                log.debug("Failed to initialize log file resolver", e);

            return Optional.empty();
        }
    }

    /**
     * @param igniteLogger Ignite logger to extract full path from.
     */
    public static @Nullable String resolveLogFilePath(@NotNull IgniteLogger igniteLogger) {
        // For a proxy, the method recurses on the wrapped impl logger, which may itself be an
        // Slf4jLogger.
        if (igniteLogger instanceof GridLoggerProxy) {
            try {
                IgniteLogger impl = (IgniteLogger)U.field(igniteLogger, "impl");

                return resolveLogFilePath(impl);
            }
            catch (Exception e) {
                if (log.isDebugEnabled())
                    log.debug("Failed to extract log appender file path from GridLoggerProxy", e);

                return null;
            }
        }

        if (igniteLogger instanceof Slf4jLogger) {
            try {
                // The impl field is cast to an SLF4J Logger; a field of another type throws
                // ClassCastException, which the catch below turns into null.
                Logger impl = (Logger)U.field(igniteLogger, "impl");

                return resolveLogFilePathUnsafe(impl);
            }
            catch (Exception e) {
                if (log.isDebugEnabled())
                    log.debug("Failed to extract log appender file path from Slf4jLogger", e);

                return null;
            }
        }

        // Any other Ignite logger reports its own file name.
        return igniteLogger.fileName();
    }

    /**
     * @param slf4jLogger Slf4j logger to extract full path from.
     * @return Extracted log appender file path.
     * @throws Exception If any error occurs during path extraction.
     */
    private static @Nullable String resolveLogFilePathUnsafe(@NotNull Logger slf4jLogger) throws Exception {
        // Resolvers are tried in registration order, Log4J2 before Logback, and the first whose
        // matches returns true decides the result even if it returns null; with no match the
        // result is null.
        for (LogFileResolver resolver : RESOLVERS) {
            if (resolver.matches(slf4jLogger))
                return resolver.filePath(slf4jLogger);
        }

        return null;
    }
}
