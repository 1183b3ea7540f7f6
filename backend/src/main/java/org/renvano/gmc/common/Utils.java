package org.renvano.gmc.common;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.metric.Metric;
import org.renvano.gmc.dto.metric.SimpleMetric;
import org.renvano.gmc.services.metric.parser.Metrics;
import org.renvano.gmc.utils.CollectionUtils;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.security.core.Authentication;

/**
 * Common helpers: map building, metric name templates, identifiers.
 */
public final class Utils {
    /** Separator of metric name tiers. */
    public static final String TIER_SEPARATOR = ".";

    /** Wildcard tier of a metric template. */
    public static final String WILDCARD = "*";

    /** */
    private Utils() {
        // No-op.
    }

    /**
     * @param key Key.
     * @param val Value.
     * @return Immutable map entry.
     */
    public static <K, V> Map.Entry<K, V> entry(K key, V val) {
        return new AbstractMap.SimpleImmutableEntry<>(key, val);
    }

    /**
     * @return Collector of entries to a map that keeps the order of entries.
     */
    public static <K, V> Collector<Map.Entry<K, V>, ?, Map<K, V>> entriesToMap() {
        return Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> b, LinkedHashMap::new);
    }

    /**
     * @param entries Entries.
     * @return Unmodifiable map of the entries, in their order.
     */
    @SafeVarargs
    public static <K, V> Map<K, V> mapOf(Map.Entry<K, V>... entries) {
        return Collections.unmodifiableMap(Arrays.stream(entries).collect(entriesToMap()));
    }

    /**
     * @param val Value.
     * @param dflt Default value.
     * @return {@code val} if not {@code null}, else {@code dflt}.
     */
    public static <T> T coalesce(T val, T dflt) {
        return val != null ? val : dflt;
    }

    /**
     * @param iterable Source.
     * @param mapper Mapper.
     * @return Set of mapped values.
     */
    public static <T, R> Set<R> mapToSet(Iterable<T> iterable, Function<T, R> mapper) {
        return CollectionUtils.mapToSet(iterable, mapper);
    }

    /**
     * @param str String representation of UUID.
     * @return UUID or {@code null} if the string is empty or not a UUID.
     */
    public static UUID toUUID(String str) {
        if (str == null || str.isBlank())
            return null;

        try {
            return UUID.fromString(str.trim());
        }
        catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * @param principal Authenticated principal.
     * @return Id of the account behind the principal or {@code null}.
     */
    public static UUID getAccountId(Principal principal) {
        if (principal instanceof Authentication auth && auth.getPrincipal() instanceof Account acc)
            return acc.getId();

        return null;
    }

    /**
     * @param executor Executor.
     * @return Number of tasks waiting in the executor's queue.
     */
    public static int getExecutorQueueSize(Executor executor) {
        if (executor instanceof ThreadPoolTaskExecutor taskExecutor)
            executor = taskExecutor.getThreadPoolExecutor();

        return executor instanceof ThreadPoolExecutor pool ? pool.getQueue().size() : 0;
    }

    /**
     * @param metricName Metric name or template.
     * @return Tiers of the name.
     */
    public static List<String> splitToTiers(String metricName) {
        return Arrays.asList(metricName.split("\\" + TIER_SEPARATOR, -1));
    }

    /**
     * @param tiers Metric name tiers.
     * @return Metric name.
     */
    public static String joinTiers(Collection<String> tiers) {
        return String.join(TIER_SEPARATOR, tiers);
    }

    /**
     * @param metricName Metric name.
     * @return Stable metric id derived from the name.
     */
    public static long metricId(String metricName) {
        return UUID.nameUUIDFromBytes(metricName.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
    }

    /**
     * @param metricName Metric name.
     * @param template Metric template, {@code *} matches any tier.
     * @return {@code true} if the name matches the template.
     */
    public static boolean matchMetricTemplate(String metricName, String template) {
        return matchMetricTemplate(splitToTiers(metricName), splitToTiers(template));
    }

    /**
     * @param tiers Metric name tiers.
     * @param templateTiers Metric template tiers, {@code *} matches any tier.
     * @return {@code true} if the tiers match the template.
     */
    public static boolean matchMetricTemplate(List<String> tiers, List<String> templateTiers) {
        if (tiers.size() != templateTiers.size())
            return false;

        for (int i = 0; i < tiers.size(); i++) {
            String t = templateTiers.get(i);

            if (!WILDCARD.equals(t) && !t.equals(tiers.get(i)))
                return false;
        }

        return true;
    }

    /**
     * @param metricName Metric name.
     * @param template Template: the tier holding {@code *} is the one extracted.
     * @return Tier of the name at the template's wildcard position.
     */
    public static Optional<String> extractWildcardFromMetricName(String metricName, String template) {
        List<String> tiers = splitToTiers(metricName);
        int idx = splitToTiers(template).indexOf(WILDCARD);

        return idx < 0 || idx >= tiers.size() ? Optional.empty() : Optional.of(tiers.get(idx));
    }

    /**
     * @param template Metric template.
     * @param wildcardVal Value for the wildcard.
     * @return Template with its wildcard tier replaced by the value.
     */
    public static String replaceWildcardIfExists(String template, String wildcardVal) {
        if (wildcardVal == null)
            return template;

        List<String> tiers = splitToTiers(template);
        int idx = tiers.indexOf(WILDCARD);

        if (idx < 0)
            return template;

        String[] res = tiers.toArray(new String[0]);

        res[idx] = wildcardVal;

        return String.join(TIER_SEPARATOR, res);
    }

    /**
     * Sums values of the simple metrics grouped by the tier at the template's wildcard position.
     *
     * @param metrics Metrics.
     * @param template Template whose wildcard marks the grouping tier.
     * @return Sum of values per wildcard value.
     */
    public static Map<String, Long> groupSumByTemplate(Collection<? extends Metric> metrics, String template) {
        Map<String, Long> res = new HashMap<>();

        if (metrics == null)
            return res;

        for (Metric metric : metrics) {
            Optional<String> key = extractWildcardFromMetricName(metric.getName(), template);

            if (key.isEmpty() || !(metric instanceof SimpleMetric simple))
                continue;

            long sum = simple.getValues().values().stream().filter(v -> v != null).mapToLong(Number::longValue).sum();

            res.merge(key.get(), sum, Long::sum);
        }

        return res;
    }

    /**
     * Finds the names a templated metric gets: for every present metric whose tiers before the wildcard equal the
     * template's, the tier at the wildcard position is a wildcard value.
     *
     * @param metrics Collected metrics.
     * @param template Template of the new metric.
     * @return New metric name per wildcard value.
     */
    public static Map<String, String> buildMetricsFromTemplate(Metrics metrics, String template) {
        List<String> tmplTiers = splitToTiers(template);
        int idx = tmplTiers.indexOf(WILDCARD);

        if (idx < 0)
            return Collections.singletonMap(null, template);

        Map<String, String> res = new LinkedHashMap<>();

        for (Metric metric : metrics.getMetrics()) {
            List<String> tiers = splitToTiers(metric.getName());

            if (tiers.size() > idx && tiers.subList(0, idx).equals(tmplTiers.subList(0, idx)))
                res.computeIfAbsent(tiers.get(idx), v -> replaceWildcardIfExists(template, v));
        }

        return res;
    }
}
