package org.renvano.gmc.messages;

import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.support.MessageSourceAccessor;

/**
 * Message source accessor with a varargs lookup helper.
 */
public class GmcMessageSourceAccessor extends MessageSourceAccessor {

	/**
	 * @param msgSrc msgSrc
	 */
	public GmcMessageSourceAccessor(MessageSource msgSrc) {
		super(msgSrc);
	}

	/**
	 * @param msgSrc msgSrc
	 * @param dfltLocale Default locale
	 */
	public GmcMessageSourceAccessor(MessageSource msgSrc, Locale dfltLocale) {
		super(msgSrc, dfltLocale);
	}

	/**
	 * Gets a resolved message from the bundle for given args.
	 *
	 * @param msgKey Message key.
	 * @param msgArgs Message arguments.
	 * @return String resolved from the bundle.
	 *
	 * @throws NoSuchMessageException if the message wasn't found.
	 */
	public String getMessageWithArgs(String msgKey, Object... msgArgs) {
		return getMessage(msgKey, msgArgs);
	}
}
