/*
 * Summarises one trace as its identity, time range, completion state and per-scope span counts.
 * The summary is built up by adding spans one by one and by merging partial summaries of the same
 * trace. merge takes name, scope and end time from a completed partner, keeps the earliest start
 * and recomputes duration from the final bounds, while addSpan only bumps counters. Setters return
 * this for chaining.
 */
package org.renvano.gmc.dto.tracing;

import com.querydsl.core.annotations.QueryEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;

@QueryEntity
public class Trace {
    private String id;

    private String name;

    private String scope;

    private long startTs;
    private long endTs;
    private long duration;
    private UUID clusterId;
    private boolean completed;
    private int spanCount;
    /**
     * Both maps are final, so their contents change in place, and the getters hand out these same
     * live maps rather than copies.
     */
    private final Map<String, Integer> scopeSpanCounts;
    private final Map<String, String> details;

    public Trace() {
        scopeSpanCounts = new HashMap<>();
        details = new HashMap<>();
    }

    /**
     * Stores the given maps as they are, so they must be mutable and non-null for addSpan and
     * merge to work. Later changes the caller makes to them show through.
     */
    public Trace(
        String id,
        String name,
        String scope,
        long startTs,
        long endTs,
        long duration,
        UUID clusterId,
        boolean completed,
        int spanCnt,
        Map<String, Integer> scopeSpanCounts,
        Map<String, String> details
    ) {
        this.id = id;
        this.name = name;
        this.scope = scope;
        this.startTs = startTs;
        this.endTs = endTs;
        this.duration = duration;
        this.clusterId = clusterId;
        this.completed = completed;
        this.spanCount = spanCnt;
        this.scopeSpanCounts = scopeSpanCounts;
        this.details = details;
    }

    /**
     * Copies both maps into new HashMaps, so merging into the copy leaves the source's counts and
     * details untouched.
     */
    public Trace(Trace trace) {
        id = trace.id;
        name = trace.name;
        scope = trace.scope;
        startTs = trace.startTs;
        endTs = trace.endTs;
        duration = trace.duration;
        clusterId = trace.clusterId;
        completed = trace.completed;
        spanCount = trace.spanCount;
        scopeSpanCounts = new HashMap<>(trace.scopeSpanCounts);
        details = new HashMap<>(trace.details);
    }

    public String getId() {
        return id;
    }

    public Trace setId(String id) {
        this.id = id;

        return this;
    }

    public String getName() {
        return name;
    }

    public Trace setName(String name) {
        this.name = name;

        return this;
    }

    public String getScope() {
        return scope;
    }

    public Trace setScope(String scope) {
        this.scope = scope;

        return this;
    }

    public long getStartTimestamp() {
        return startTs;
    }

    public Trace setStartTimestamp(long startTs) {
        this.startTs = startTs;

        return this;
    }

    public long getEndTimestamp() {
        return endTs;
    }

    public Trace setEndTimestamp(long endTs) {
        this.endTs = endTs;

        return this;
    }

    public long getDuration() {
        return duration;
    }

    public Trace setDuration(long duration) {
        this.duration = duration;

        return this;
    }

    public UUID getClusterId() {
        return clusterId;
    }

    public Trace setClusterId(UUID clusterId) {
        this.clusterId = clusterId;

        return this;
    }

    public boolean isCompleted() {
        return completed;
    }

    public Trace setCompleted(boolean completed) {
        this.completed = completed;

        return this;
    }

    public int getSpanCount() {
        return spanCount;
    }

    public Map<String, String> getDetails() {
        return details;
    }

    public Map<String, Integer> getScopeSpanCounts() {
        return scopeSpanCounts;
    }

    /**
     * Merge with other trace item.
     *
     * @param trace Another trace.
     * @return This trace item.
     */
    public Trace merge(Trace trace) {
        // The other trace must be non-null. Only a completed partner overrides name, scope and
        // end; otherwise this trace keeps its own end and completion state.
        if (trace.isCompleted()) {
            setName(trace.getName())
                    .setCompleted(true)
                    .setScope(trace.getScope())
                    .setEndTimestamp(trace.getEndTimestamp())
                    .setDuration(trace.getEndTimestamp() - getStartTimestamp());
        }

        // Runs after the completion step so the duration is measured from the earliest start. For
        // example, with this start 100 and another trace starting at 80 and completed at 200, the
        // first step gives 200 - 100 = 100, then this step moves the start to 80 and gives 120.
        if (getStartTimestamp() > trace.getStartTimestamp()) {
            setStartTimestamp(trace.getStartTimestamp());

            if (isCompleted())
                setDuration(getEndTimestamp() - getStartTimestamp());
        }

        trace.scopeSpanCounts.forEach((scope, cnt) -> scopeSpanCounts.put(scope, scopeSpanCounts.getOrDefault(scope, 0) + cnt));
        // The total is rebuilt from the merged per-scope counts, so it equals their sum; e.g.
        // {a:2} merged with {a:1,b:3} gives {a:3,b:3} and 6.
        spanCount = scopeSpanCounts.values().stream().mapToInt(Integer::intValue).sum();

        // On duplicate keys, the other trace's detail values replace this trace's.
        details.putAll(trace.details);

        return this;
    }


    /**
     * Add span.
     *
     * @param span Span
     */
    public void addSpan(Span span) {
        // The span's scope is the key as is, so a null scope is counted under a null key.
        scopeSpanCounts.put(span.getScope(), scopeSpanCounts.getOrDefault(span.getScope(), 0) + 1);
        spanCount++;
    }

    @Override public String toString() {
        return S.toString(Trace.class, this);
    }
}
