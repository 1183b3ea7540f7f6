/*
 * Watches single files by polling, using one Apache Commons IO FileAlterationMonitor that is
 * started in the constructor. Each watch call splits the path into its parent directory and file
 * name, then registers an observer for that directory filtered to that name. The observer turns
 * create, change and delete callbacks into CREATE, UPDATE and DELETE calls on the handler. All
 * observers share the monitor's thread and poll interval, and stopWatcher stops the monitor when
 * the bean is destroyed.
 */
package org.renvano.gmc.services.filewatcher;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang.StringUtils;
import org.renvano.gmc.dto.filewatcher.FileOperation;

/**
 * File watcher, based on regular polling for all modification events.
 * This is soft fallback for watching update/creation/deletion data files for situations, where other more efficient
 * implementations are not available (e.g. on unsupported operation system or
 * supported operation systems, but non-standard file systems, such as NFS)
 */
@Slf4j
public class PollingFileWatcher implements FileWatcher {

    /**
     * One second, which is 1000 milliseconds, used as the pause between polls.
     */
    public static final long DEFAULT_POLL_INTERVAL = TimeUnit.SECONDS.toMillis(1);

    private final FileAlterationMonitor monitor;

    public PollingFileWatcher() throws Exception {
        this(DEFAULT_POLL_INTERVAL);
    }

    /**
     * The monitor starts here, so observers that watch adds later are polled with no further
     * calls; a failed start is logged and rethrown, so no instance is created.
     */
    public PollingFileWatcher(long pollInterval) throws Exception {
        try {
            this.monitor = new FileAlterationMonitor(pollInterval);

            monitor.start();
        } catch (Exception e) {
            log.error("Failed to start file watcher");

            throw e;
        }
    }

    @Override
    public void watch(String filePath, BiConsumer<? super File, FileOperation> handler) {
        File file = new File(filePath);

        String dir = file.getParent();
        String name = file.getName();

        // getParent returns null for a bare name such as "data.json", so it becomes "", which
        // resolves to the working directory once made absolute.
        watch(StringUtils.isBlank(dir) ? "" : dir, List.of(name), handler);
    }

    private void watch(String directory, List<String> files, BiConsumer<? super File, FileOperation> handler) {
        // NameFileFilter limits reports to entries with exactly the given names, so other files in
        // the same directory never reach the handler.
        FileAlterationObserver observer = new FileAlterationObserver(
            new File(directory).getAbsoluteFile(),
            new NameFileFilter(files)
        );

        // The monitor's polling thread runs these callbacks, so a slow handler delays the next
        // poll of every watched file.
        FileAlterationListenerAdaptor listener = new FileAlterationListenerAdaptor() {
            @Override
            public void onFileCreate(File file) {
                handler.accept(file, FileOperation.CREATE);
            }

            @Override
            public void onFileChange(File file) {
                handler.accept(file, FileOperation.UPDATE);
            }

            @Override
            public void onFileDelete(File file) {
                handler.accept(file, FileOperation.DELETE);
            }
        };

        observer.addListener(listener);

        // Each call adds a new observer, so watching the same path twice makes the handler run
        // twice for each event.
        monitor.addObserver(observer);
    }

    @PreDestroy
    public void stopWatcher() {
        try {
            // A failure while stopping is logged rather than thrown, so the rest of shutdown still
            // runs.
            monitor.stop();
        } catch (Exception e) {
            log.warn("Failed to gracefully stop file watcher", e);
        }
    }
}
