/*
 * Mutable response bean for one tracing span: parent and own identifiers, name, scope, start
 * timestamp, duration, string tags and annotations. Each setter returns this so that calls can be
 * chained.
 */
package org.renvano.gmc.web.model.tracing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.dto.tracing.Annotation;

public class SpanResponse {

    private String parentId;

    private String spanId;

    private String name;

    private String scope;

    private long ts;

    private long duration;

    /**
     * Tags and annotations start as empty collections, so their getters return non-null values
     * unless a setter is passed null.
     */
    private Map<String, String> tags = new HashMap<>();

    private List<Annotation> annotations = new ArrayList<>();

    public String getParentId() {
        return parentId;
    }

    public SpanResponse setParentId(String parentId) {
        this.parentId = parentId;
        return this;
    }

    public String getSpanId() {
        return spanId;
    }

    public SpanResponse setSpanId(String spanId) {
        this.spanId = spanId;
        return this;
    }

    public String getName() {
        return name;
    }

    public SpanResponse setName(String name) {
        this.name = name;
        return this;
    }

    public String getScope() {
        return scope;
    }

    public SpanResponse setScope(String scope) {
        this.scope = scope;
        return this;
    }

    /**
     * The field is ts, but the accessor pair is named Timestamp, so bean introspection sees the
     * property as timestamp.
     */
    public long getTimestamp() {
        return ts;
    }

    public SpanResponse setTimestamp(long ts) {
        this.ts = ts;
        return this;
    }

    public long getDuration() {
        return duration;
    }

    public SpanResponse setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    /**
     * Keeps the caller's map itself rather than a copy, so later changes the caller makes to that
     * map show up in this span.
     */
    public SpanResponse setTags(Map<String, String> tags) {
        this.tags = tags;
        return this;
    }

    public List<Annotation> getAnnotations() {
        return annotations;
    }

    public SpanResponse setAnnotations(List<Annotation> annotations) {
        this.annotations = annotations;
        return this;
    }


    @Override
    public String toString() {
        return S.toString(SpanResponse.class, this);
    }
}
