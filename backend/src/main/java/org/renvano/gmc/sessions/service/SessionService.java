/*
 * Reads and removes stored user sessions. One method scans the whole Ignite session cache and
 * reports the newest last-access time for each principal. Another deletes every session indexed
 * under a principal through the indexed repository, and it runs when an account event reports a
 * manual lock.
 */
package org.renvano.gmc.sessions.service;

import java.util.Map;

import javax.cache.Cache;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.internal.util.typedef.internal.U;
import org.apache.ignite.spring.sessions.IgniteSession;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.event.AccountEventType;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.sessions.config.SessionConfiguration;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.EventListener;
import org.springframework.session.FindByIndexNameSessionRepository;
import org.springframework.session.MapSession;
import org.springframework.session.Session;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class SessionService {
    private final FindByIndexNameSessionRepository<Session> sesRepo;

    @Qualifier("USERS_IGNITE")
    private final GccProxy ignite;

    public Map<String, Long> findAllLastAccessed() {
        GccCacheProxy<String, IgniteSession> sesCache = ignite.cache(SessionConfiguration.SESSION_CACHE_NAME);

        Map<String, Long> buf = U.newHashMap(1_000);

        // Try-with-resources closes the scan cursor even if iteration throws, and the ScanQuery
        // has no filter, so every cache entry is visited.
        try (QueryCursor<Cache.Entry<String, IgniteSession>> cur = sesCache.query(new ScanQuery<>())) {
            for (Cache.Entry<String, IgniteSession> entry : cur) {
                MapSession mapSes = entry.getValue().getDelegate();

                String principal = mapSes.getAttribute(FindByIndexNameSessionRepository.PRINCIPAL_NAME_INDEX_NAME);

                // Sessions with a missing or empty principal attribute are left out of the result.
                if (F.isEmpty(principal)) {
                    continue;
                }

                long curLastAccessedTime = mapSes.getLastAccessedTime().toEpochMilli();
                Long lastAccessedTime = buf.get(principal);

                // Only the newest time per principal is kept: sessions at 100 and 250 for one
                // principal leave 250, in whichever order they are scanned.
                if (lastAccessedTime != null && lastAccessedTime >= curLastAccessedTime) {
                    continue;
                }

                buf.put(principal, curLastAccessedTime);
            }
        }

        return buf;
    }

    public void deleteSessionsByPrincipal(String principal) {
        // A null or empty principal returns without touching the repository.
        if (F.isEmpty(principal)) {
            return;
        }

        // The lookup returns a map keyed by session id, and each id is deleted in turn.
        sesRepo.findByPrincipalName(principal)
               .forEach((k, v) -> sesRepo.deleteById(k));
    }

    /** Deletes all sessions of a user who was locked manually. */
    @EventListener
    public void handleUserLocked(Event<Account> event) {
        // Only manual locks with a non-null account act, and the account email serves as the
        // principal name whose sessions are removed.
        if (event.getType() == AccountEventType.LOCKED_MANUALLY && event.getSource() != null) {
            Account account = event.getSource();
            deleteSessionsByPrincipal(account.getEmail());
        }
    }
}
