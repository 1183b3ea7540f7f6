/*
 * Holds the paging progress of one exported query: its CSV location relative to the temporary
 * directory, the cursor ID, the node that holds the cursor, and whether more pages remain.
 */
package org.renvano.gmc.services.query;

import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Represents a state of query within export request.
 */
public class QueryState {
    private final String fileLocationPath;

    private final String cursorId;

    private final UUID resNodeId;

    /**
     * The only mutable field, updated after each appended page so the service knows whether to
     * request the same cursor again.
     */
    private boolean hasMore;

    public QueryState(String fileLocationPath, String cursorId, UUID resNodeId, boolean hasMore) {
        this.fileLocationPath = fileLocationPath;
        this.cursorId = cursorId;
        this.resNodeId = resNodeId;
        this.hasMore = hasMore;
    }

    public String getFileLocation() {
        return fileLocationPath;
    }

    public String getCursorId() {
        return cursorId;
    }

    public UUID getResultNodeId() {
        return resNodeId;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    @Override public String toString() {
        return S.toString(QueryState.class, this);
    }
}
