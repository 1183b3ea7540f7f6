package org.renvano.gmc.common;

import java.io.File;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.IgniteCheckedException;
import org.apache.ignite.internal.IgniteEx;
import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.internal.util.typedef.internal.U;
import org.renvano.gmc.common.logging.LogFileResolverFacade;
import org.jetbrains.annotations.NotNull;

/**
 * Service for work directory resolving.
 */
@RequiredArgsConstructor
public class WorkDirResolver {
    /** Users ignite. */
    private final IgniteEx usersIgnite;

    /**
     * @return Work directory with associated cluster.
     */
    public @NotNull String getFinalWorkDir() {
        return usersIgnite.configuration().getWorkDirectory();
    }

    /**
     * Fallback implementation from {@link U#resolveWorkDirectory(String, String, boolean)}.
     *
     * @return Absolute path to log directory.
     * @throws IgniteCheckedException In case of {@link U#resolveWorkDirectory(String, String, boolean)} fail.
     */
    public @NotNull String getLogPath() throws IgniteCheckedException {
        File logFolder = getLogFolder();

        try {
            return logFolder.getCanonicalPath();
        }
        catch (Exception ignored) {
            return logFolder.getAbsolutePath();
        }
    }

    /**
     * @return Absolute path to log directory.
     * @throws IgniteCheckedException In case of {@link U#resolveWorkDirectory(String, String, boolean)} fail.
     */
    private @NotNull File getLogFolder() throws IgniteCheckedException {
        String result = LogFileResolverFacade.resolveLogFilePath(usersIgnite.log());

        if (!F.isEmpty(result))
            return Path.of(result).toAbsolutePath().getParent().toFile();

        return !F.isEmpty(U.IGNITE_LOG_DIR)
            ? new File(U.IGNITE_LOG_DIR)
            : resolveWorkDirSubPath("log");
    }

    /**
     * @param subPath Sub path.
     * @return Absolute path to {@code subPath} directory inside current work directory.
     * @throws IgniteCheckedException In case of {@link U#resolveWorkDirectory(String, String, boolean)} fail.
     */
    public @NotNull File resolveWorkDirSubPath(String subPath) throws IgniteCheckedException {
        return U.resolveWorkDirectory(getFinalWorkDir(), subPath, false);
    }
}
