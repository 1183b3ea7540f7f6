/*
 * Picks the SystemViewStrategy for a version string. The injected strategies are scanned in list
 * order, and the first whose supports check accepts the version is used; if none does, a warning
 * is logged and the current strategy is returned. The result is wrapped in a Mono.
 */
package org.renvano.gmc.connector.compatibility;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.connector.compatibility.systemview.CurrentSystemViewStrategy;
import org.renvano.gmc.connector.compatibility.systemview.SystemViewStrategy;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Service that keeps and provides {@link CompatibilityStrategy}'s.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CompatibilityStrategyProvider {

    /**
     * List order decides the winner when several strategies support the same version.
     */
    private final List<SystemViewStrategy> systemViewStrategies;
    private final CurrentSystemViewStrategy currentSystemViewStrategy;

    /**
     * Returns the SystemViewStrategy for the given version, falling back to the current one.
     */
    public Mono<SystemViewStrategy> getSystemViewStrategy(String version) {
        // Mono.just takes an already computed value, so selection and any warning happen at call
        // time, not on subscription.
        return Mono.just(selectStrategy(version));
    }

    private SystemViewStrategy selectStrategy(String version) {
        Optional<SystemViewStrategy> viewStrategy = systemViewStrategies
            .stream()
            .filter(strategy -> strategy.supports(version))
            .findFirst();

        if (viewStrategy.isPresent())
            return viewStrategy.get();
        else {
            log.warn("No strategy found for version {}.", version);
            // Falling back means callers always get a strategy, never an empty Mono.
            return currentSystemViewStrategy;
        }
    }
}
