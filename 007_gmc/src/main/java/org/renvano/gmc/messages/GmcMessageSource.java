package org.renvano.gmc.messages;

import java.util.Locale;

/**
 * Application-wide message source implementation.
 */

public class GmcMessageSource extends WildcardReloadableResourceBundleMessageSource {
	private static final GmcMessageSource msgSrc = new GmcMessageSource("UTF-8",
			"classpath*:i18/*");

	private static final GmcMessageSourceAccessor accessor =
			new GmcMessageSourceAccessor(msgSrc, Locale.US);

	/**
	 * @param encoding encoding
	 * @param baseNames base names
	 */
	public GmcMessageSource(String encoding, String... baseNames) {
		this.setDefaultEncoding(encoding);
		this.setBasenames(baseNames);
	}

	/**
	 * @return message source instance
	 */
	public static GmcMessageSource getMessageSource() {
		return msgSrc;
	}

	/**
	 * @return {@link GmcMessageSourceAccessor} instance
	 */
	public static GmcMessageSourceAccessor getAccessor() {
		return accessor;
	}

	/**
	 * Quickly fetches message using key and substituting args.
	 * <p>
	 * @param key message key.
	 * @param args message arguments.
	 * @return String resolved from the bundle.
	 */
	public static String message(String key, Object... args) {
		return getAccessor().getMessage(key, args);
	}
}
