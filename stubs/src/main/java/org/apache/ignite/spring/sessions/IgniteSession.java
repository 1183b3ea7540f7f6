/*
 * Replaces org.apache.ignite.spring.sessions.IgniteSession (ignite-spring-session-ext, not served by any registry).
 * Called members only.
 */
package org.apache.ignite.spring.sessions;

import java.time.Duration;
import java.time.Instant;
import java.util.Set;
import java.util.UUID;

import org.springframework.session.MapSession;
import org.springframework.session.Session;

/**
 * Session stored in the Ignite session cache: a {@link MapSession} plus a flag of unsaved changes.
 */
public class IgniteSession implements Session {
    /** Session data. */
    private MapSession delegate;

    /** Whether the session was changed since it was loaded. */
    private transient boolean changed;

    /**
     * @param delegate Session data.
     * @param isNew Whether the session is new (not stored yet).
     */
    public IgniteSession(MapSession delegate, boolean isNew) {
        this.delegate = delegate;
        this.changed = isNew;
    }

    /**
     * @return Session data.
     */
    public MapSession getDelegate() {
        return delegate;
    }

    /**
     * @return Whether the session was changed since it was loaded.
     */
    boolean isChanged() {
        return changed;
    }

    /** Makes the current id the one the session is stored by. */
    void resetOriginalId() {
        delegate = new MapSession(delegate);
    }

    /** Marks the session as stored. */
    void markSaved() {
        changed = false;
    }

    /** {@inheritDoc} */
    @Override public String getId() {
        return delegate.getId();
    }

    /** {@inheritDoc} */
    @Override public String changeSessionId() {
        changed = true;

        // A session read back from the cache has no id generator (it is transient in MapSession).
        String id = UUID.randomUUID().toString();

        delegate.setId(id);

        return id;
    }

    /** {@inheritDoc} */
    @Override public <T> T getAttribute(String attrName) {
        return delegate.getAttribute(attrName);
    }

    /** {@inheritDoc} */
    @Override public Set<String> getAttributeNames() {
        return delegate.getAttributeNames();
    }

    /** {@inheritDoc} */
    @Override public void setAttribute(String attrName, Object attrVal) {
        changed = true;

        delegate.setAttribute(attrName, attrVal);
    }

    /** {@inheritDoc} */
    @Override public void removeAttribute(String attrName) {
        changed = true;

        delegate.removeAttribute(attrName);
    }

    /** {@inheritDoc} */
    @Override public Instant getCreationTime() {
        return delegate.getCreationTime();
    }

    /** {@inheritDoc} */
    @Override public void setLastAccessedTime(Instant lastAccessedTime) {
        changed = true;

        delegate.setLastAccessedTime(lastAccessedTime);
    }

    /** {@inheritDoc} */
    @Override public Instant getLastAccessedTime() {
        return delegate.getLastAccessedTime();
    }

    /** {@inheritDoc} */
    @Override public void setMaxInactiveInterval(Duration interval) {
        changed = true;

        delegate.setMaxInactiveInterval(interval);
    }

    /** {@inheritDoc} */
    @Override public Duration getMaxInactiveInterval() {
        return delegate.getMaxInactiveInterval();
    }

    /** {@inheritDoc} */
    @Override public boolean isExpired() {
        return delegate.isExpired();
    }
}
