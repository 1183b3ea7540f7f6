package org.renvano.gmc.dto.tracing;

import com.querydsl.core.types.Predicate;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Watcher, that hold filter and traces count between two updates from web.
 */
public class TraceWatcher {
    /** Filter ID. */
    private final String filterId;

    /** Cluster ID. */
    private final UUID clusterId;

    /** Filter predicate. */
    private final Predicate pred;

    /** Count of traces, that matched filter. */
    private final AtomicLong traceCnt = new AtomicLong(0);

    /**
     * Creates TraceWatcher with given filter ID, sql-predicate and cluster ID.
     *
     * @param filterId Filter ID.
     * @param clusterId Cluster ID.
     * @param pred Predicate.
     */
    public TraceWatcher(String filterId, UUID clusterId, Predicate pred) {
        this.filterId = filterId;
        this.clusterId = clusterId;
        this.pred = pred;
    }

    /**
     * @return Filter id.
     */
    public String getFilterId() {
        return filterId;
    }

    /**
     * @return Cluster id.
     */
    public UUID getClusterId() {
        return clusterId;
    }

    /**
     * @return Predicate.
     */
    public Predicate getPredicate() {
        return pred;
    }

    /**
     * Add new traces count to current sum.
     *
     * @param newTracesCnt New traces count.
     */
    public void addTraces(long newTracesCnt) {
        traceCnt.addAndGet(newTracesCnt);
    }

    /**
     * Returns all traces count and reset trace counter.
     *
     * @return Traces count.
     */
    public long readTraceCount() {
        return traceCnt.getAndSet(0);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(TraceWatcher.class, this);
    }
}
