/*
 * Adds the trace's spans to the summary fields it inherits from TraceResponse. The span list
 * starts empty, and setSpans returns this for chaining while keeping the caller's list uncopied.
 */
package org.renvano.gmc.web.model.tracing;

import java.util.ArrayList;
import java.util.List;

import org.apache.ignite.internal.util.typedef.internal.S;

public class TraceFullResponse extends TraceResponse{

    private List<SpanResponse> spans = new ArrayList<>();

    public List<SpanResponse> getSpans() {
        return spans;
    }

    public TraceFullResponse setSpans(List<SpanResponse> spans) {
        this.spans = spans;
        return this;
    }

    @Override
    public String toString() {
        return S.toString(TraceFullResponse.class, this);
    }
}
