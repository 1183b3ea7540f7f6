package org.renvano.gmc.messages;

import java.util.Locale;

/**
 * GMC messages resource provider. Implementation of Spring MessageSource and accompanied accessor
 * classes. NOTE: one can use original Spring classes directly, but this wrapping provides better
 * syntax of accessing messages from the views that forms GMC front-end. Do not use Spring classes
 * directly - use this API from the GMC layer or any other Java code, *NOT* views.
 */
public class GmcMessageSource extends WildcardReloadableResourceBundleMessageSource {
    /** Singleton. */
    private static final GmcMessageSource msgSrc = new GmcMessageSource("UTF-8", "classpath*:i18/*");

    /** Accessor for {@code msgSrc}. */
    private static final GmcMessageSourceAccessor accessor =
            new GmcMessageSourceAccessor(msgSrc, Locale.US);

    /**
     * Creates message source for GMC resources. To support wildcard syntax for specifying
     * resources, this class extends Spring API.
     *
     */
    private GmcMessageSource(String encoding, String... baseNames) {
        setDefaultEncoding(encoding);
        setBasenames(baseNames);
    }

    /**
     * Gets message source singleton.
     *
     */
    public static GmcMessageSource getMessageSource() {
        return msgSrc;
    }

    /**
     * Gets message accessor for current message source.
     *
     */
    public static GmcMessageSourceAccessor getAccessor() {
        return accessor;
    }

    /**
     * Shortcut for {@code getAccessor().getMessage(code, args)}.
     *
     */
    public static String message(String code, Object... args) {
        return getAccessor().getMessage(code, args);
    }
}
