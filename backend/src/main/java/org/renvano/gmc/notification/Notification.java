package org.renvano.gmc.notification;

import java.util.Set;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Can be treated as an universal POJO holder for email or other kinds of notifications.
 * 
 */
public class Notification {
	/** Origin */
	private String origin;

	/** Recipients */
	private Set<String> rcpt;

	/** Notification descriptor */
	private INotificationDescriptor desc;

	/** Source object */
	private Object src;

	/** Reply-to address (optional) */
	private String replyTo;

	public Notification() {
	}

	/**
	 * Creates notification with all fields set.
	 * 
	 * @param origin origin.
	 * @param rcpt rcpt.
	 * @param desc desc.
	 * @param src src.
	 */
	public Notification(String origin, Set<String> rcpt, INotificationDescriptor desc, Object src) {
		this.origin = origin;
		this.rcpt = rcpt;
		this.desc = desc;
		this.src = src;
	}

	/**
	 * Creates notification with all fields set and a reply-to address.
	 */
	public Notification(String origin, Set<String> rcpt, INotificationDescriptor desc, Object src, String replyTo) {
		this(origin, rcpt, desc, src);
		this.replyTo = replyTo;
	}

	/**
	 * @return Reply-to address
	 */
	public String getReplyTo() {
		return replyTo;
	}

	/**
	 * @param replyTo Reply-to address
	 */
	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	/**
	 * @return origin
	 */
	public String getOrigin() {
		return origin;
	}

	/**
	 * @param origin origin to set
	 */
	public void setOrigin(String origin) {
		this.origin = origin;
	}

	/**
	 * @return recipients
	 */
	public Set<String> getRecipients() {
		return rcpt;
	}

	/**
	 * @param rcpt recipients
	 */
	public void setRecipients(Set<String> rcpt) {
		this.rcpt = rcpt;
	}

	/**
	 * @return Notification descriptor
	 */
	public INotificationDescriptor getDescriptor() {
		return desc;
	}

	/**
	 * @param desc notification descriptor
	 */
	public void setDescriptor(INotificationDescriptor desc) {
		this.desc = desc;
	}

	/**
	 * @return Source object
	 */
	public Object getSource() {
		return src;
	}

	/**
	 * @param src Source object
	 */
	public void setSource(Object src) {
		this.src = src;
	}

	@Override public String toString() {
		return S.toString(Notification.class, this);
	}
}
