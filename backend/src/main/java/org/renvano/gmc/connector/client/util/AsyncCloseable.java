/*
 * Single-method contract for releasing a resource, reporting completion or failure through a Mono.
 */
package org.renvano.gmc.connector.client.util;

import reactor.core.publisher.Mono;

@FunctionalInterface
public interface AsyncCloseable {
    Mono<Void> closeAsync();
}
