package org.renvano.gmc.service;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.NoArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Mapping of session id to the ids of clusters connected through it.
 */
@Component
@NoArgsConstructor
public class SessionClusterMapping extends ConcurrentHashMap<String, Set<UUID>> {
}
