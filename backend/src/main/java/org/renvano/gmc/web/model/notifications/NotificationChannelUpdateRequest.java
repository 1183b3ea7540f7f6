/*
 * Abstract base for notification channel updates. Jackson chooses the concrete subclass from the
 * JSON "type" property, and both subclasses inherit the tag.
 */
package org.renvano.gmc.web.model.notifications;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.renvano.gmc.annotation.MaxInputSize;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    // The "type" value must be one of these names. The class is abstract, so Jackson cannot build
    // it without one of them.
    @JsonSubTypes.Type(value = EmailNotificationChannelUpdateRequest.class, name = "EMAIL"),
    @JsonSubTypes.Type(value = SmsNotificationChannelUpdateRequest.class, name = "SMS")
})
public abstract class NotificationChannelUpdateRequest {
    /** User presentable tag. */
    @MaxInputSize
    private String tag;

    /** @return User presentable tag. */
    public String getTag() {
        return tag;
    }

    /**
     * Sets user presentable tag.
     *
     * @param tag New tag.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }
}
