package org.renvano.gmc.query.service;

import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;

/** Holds information about query. */
public class QueryState {
    /** Path to file location. */
    private final String fileLocationPath;

    /** Cursor id. */
    private final String cursorId;

    /** Result node id. */
    private final UUID resNodeId;

    /** Has more flag. */
    private boolean hasMore;

    /**
     * @param fileLocation File location.
     * @param cursorId Cursor id.
     * @param resNodeId Result node id.
     * @param hasMore Has more.
     */
    public QueryState(final String fileLocation, final String cursorId, UUID resNodeId, boolean hasMore) {
        fileLocationPath = fileLocation;
        this.cursorId = cursorId;
        this.resNodeId = resNodeId;
        this.hasMore = hasMore;
    }

    /**
     * @return Path to file location
     */
    public String getFileLocation() {
        return fileLocationPath;
    }

    /**
     * @return Cursor id.
     */
    public String getCursorId() {
        return cursorId;
    }

    /**
     * @return Result node id.
     */
    public UUID getResultNodeId() {
        return resNodeId;
    }

    /**
     * @param hasMore Has more.
     */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * @return Has more.
     */
    public boolean isHasMore() {
        return hasMore;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(QueryState.class, this);
    }
}
