/*
 * Response bean summarising one trace: identifier, name, scope, start timestamp, duration, span
 * count, free-form string details and per-scope span statistics. Setters return this so calls can
 * be chained. The nested SpanStatResponse pairs a scope with a number of spans.
 */
package org.renvano.gmc.web.model.tracing;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.ignite.internal.util.typedef.internal.S;

public class TraceResponse {

    private String traceId;

    private String name;

    private String scope;

    private long ts;

    private long duration;

    /**
     * Held as a long, while each SpanStatResponse count is an int.
     */
    private long spanCnt;

    /**
     * Details starts as an empty map, but spanStats below has no initializer, so getSpanStats
     * returns null until setSpanStats is called.
     */
    private Map<String, String> details = new HashMap<>();

    private Collection<SpanStatResponse> spanStats;

    public String getTraceId() {
        return traceId;
    }

    public TraceResponse setTraceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    public String getName() {
        return name;
    }

    public TraceResponse setName(String name) {
        this.name = name;
        return this;
    }

    public String getScope() {
        return scope;
    }

    public TraceResponse setScope(String scope) {
        this.scope = scope;
        return this;
    }

    /**
     * Exposed as the timestamp property even though the field is named ts.
     */
    public long getTimestamp() {
        return ts;
    }

    public TraceResponse setTimestamp(long ts) {
        this.ts = ts;
        return this;
    }

    public long getDuration() {
        return duration;
    }

    public TraceResponse setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public long getSpanCount() {
        return spanCnt;
    }

    public TraceResponse setSpanCount(long spanCnt) {
        this.spanCnt = spanCnt;
        return this;
    }

    public Map<String, String> getDetails() {
        return details;
    }

    public TraceResponse setDetails(Map<String, String> details) {
        this.details = details;
        return this;
    }

    public Collection<SpanStatResponse> getSpanStats() {
        return spanStats;
    }

    public TraceResponse setSpanStats(Collection<SpanStatResponse> spanStats) {
        this.spanStats = spanStats;
        return this;
    }

    @Override
    public String toString() {
        return S.toString(TraceResponse.class, this);
    }

    /**
     * One statistic entry: a scope with its count; a trace may carry several of these in
     * spanStats.
     */
    public static class SpanStatResponse {

        /**
         * Leaves scope null and count 0, so an instance can be filled through the chained setters
         * instead.
         */
        public SpanStatResponse() {
        }

        /**
         * Builds a complete entry in one call; for example, scope "X" with cnt 3 gives getScope
         * "X" and getCount 3.
         */
        public SpanStatResponse(String scope, int cnt) {
            this.scope = scope;
            this.cnt = cnt;
        }

        private String scope;

        private int cnt;

        public String getScope() {
            return scope;
        }

        public SpanStatResponse setScope(String scope) {
            this.scope = scope;
            return this;
        }

        public int getCount() {
            return cnt;
        }

        public SpanStatResponse setCount(int cnt) {
            this.cnt = cnt;
            return this;
        }
    }
}
