package org.renvano.gmc.web.socket;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.NoArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Mapping of browser WebSocket session id to the id of the account connected through it.
 */
@Component
@NoArgsConstructor
public class SessionAccountMapping extends ConcurrentHashMap<String, UUID> {
}
