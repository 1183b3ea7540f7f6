package org.renvano.gmc.services.filewatcher;

import java.io.File;
import java.util.function.BiConsumer;

import org.renvano.gmc.dto.filewatcher.FileOperation;

/**
 * Simple file watcher interface
 */
public interface FileWatcher {
    /**
     * stat watching data file and call handler on any data change in this file
     *
     * @param filePath - full path to the file to watch
     * @param handler  handler to process data change events
     */
    void watch(String filePath, BiConsumer<? super File, FileOperation> handler);
}
