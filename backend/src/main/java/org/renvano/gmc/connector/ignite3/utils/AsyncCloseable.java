package org.renvano.gmc.connector.ignite3.utils;

import reactor.core.publisher.Mono;

@FunctionalInterface
public interface AsyncCloseable {
    /** @return Future that will be completed when close is done. */
    Mono<Void> closeAsync();
}
