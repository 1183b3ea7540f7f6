package org.renvano.gmc.messages;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * {@link ReloadableResourceBundleMessageSource} whose basenames may be resource patterns
 * (e.g. {@code classpath*:i18/*}): every bundle found by the pattern is used.
 */
public class WildcardReloadableResourceBundleMessageSource extends ReloadableResourceBundleMessageSource {
    /** Properties file suffix. */
    private static final String PROPERTIES_SUFFIX = ".properties";

    /** Resolver of basename patterns. */
    private final PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();

    /** Resolved file names by pattern basename and locale. */
    private final Map<String, List<String>> cachedFilenames = new ConcurrentHashMap<>();

    /** {@inheritDoc} */
    @Override protected List<String> calculateAllFilenames(String basename, Locale locale) {
        if (!basename.startsWith(PathMatchingResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX) && !basename.contains("*"))
            return super.calculateAllFilenames(basename, locale);

        return cachedFilenames.computeIfAbsent(basename + '|' + locale, k -> resolveFilenames(basename, locale));
    }

    /**
     * Finds the bundles matching a pattern: files for the locale first, then the default files.
     *
     * @param pattern Basename pattern.
     * @param locale Locale.
     * @return File names without the properties suffix.
     */
    private List<String> resolveFilenames(String pattern, Locale locale) {
        List<String> localized = new ArrayList<>();
        List<String> dflt = new ArrayList<>();

        String lang = '_' + locale.getLanguage();
        String full = '_' + locale.toString();

        try {
            for (Resource res : resolver.getResources(pattern + PROPERTIES_SUFFIX)) {
                String uri = res.getURI().toString();
                String name = uri.substring(0, uri.length() - PROPERTIES_SUFFIX.length());

                if (!locale.getLanguage().isEmpty() && (name.endsWith(lang) || name.endsWith(full)))
                    localized.add(name);
                else if (!name.substring(name.lastIndexOf('/') + 1).matches(".*_[a-z]{2}(_[A-Z]{2})?$"))
                    dflt.add(name);
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException("Failed to resolve message bundles: " + pattern, e);
        }

        localized.addAll(dflt);

        return localized;
    }
}
