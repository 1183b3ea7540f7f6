/*
 * Serializable holder for a notification setup: an id, a tag, the owning cluster, the provider
 * type and the recipients. Each setter assigns its argument directly and returns this, so calls
 * can be chained. No value is validated or copied.
 */
package org.renvano.gmc.dto;

import java.io.Serializable;
import java.util.Set;
import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.web.model.notifications.NotificationProvider;

/**
 * This represents notification configuration.
 */
public class NotificationConfiguration implements Serializable {
    private UUID id;

    private String tag;

    private UUID clusterId;

    private NotificationProvider type;

    private Set<String> recipients;

    public UUID getId() {
        return id;
    }

    public NotificationConfiguration setId(UUID id) {
        this.id = id;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public NotificationConfiguration setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public UUID getClusterId() {
        return clusterId;
    }

    public NotificationConfiguration setClusterId(UUID clusterId) {
        this.clusterId = clusterId;
        return this;
    }

    public Set<String> getRecipients() {
        return recipients;
    }

    /**
     * The given set is kept by reference, so later changes the caller makes through it are visible
     * here.
     */
    public NotificationConfiguration setRecipients(Set<String> recipients) {
        this.recipients = recipients;
        return this;
    }

    public NotificationProvider getType() {
        return type;
    }

    public NotificationConfiguration setType(NotificationProvider type) {
        this.type = type;
        return this;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(NotificationConfiguration.class, this);
    }
}
