package org.renvano.gmc.web.model.notifications;

/**
 * Notification providers supported by GMC.
 */
public enum NotificationProvider {
    /** Provider for e-mail notification channels. */
    EMAIL("mail"),

    /** Provider for SMS notification channels. */
    SMS("nexmo");

    /** Name that identifies provider. */
    private String indicatorName;

    NotificationProvider(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    /** @return Name that identifies provider. */
    public String getIndicatorName() {
        return indicatorName;
    }
}
