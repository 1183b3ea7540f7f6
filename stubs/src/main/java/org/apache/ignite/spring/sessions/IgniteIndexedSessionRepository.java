/*
 * Replaces org.apache.ignite.spring.sessions.IgniteIndexedSessionRepository (ignite-spring-session-ext, not served
 * by any registry). Called members only, plus the Spring Session repository contract.
 */
package org.apache.ignite.spring.sessions;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.cache.Cache;
import javax.cache.expiry.TouchedExpiryPolicy;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.springframework.session.FindByIndexNameSessionRepository;
import org.springframework.session.MapSession;
import org.springframework.session.PrincipalNameIndexResolver;
import org.springframework.session.SaveMode;

/**
 * Spring Session repository keeping the sessions ({@link IgniteSession}) in an Ignite cache, indexed by principal name.
 */
public class IgniteIndexedSessionRepository implements FindByIndexNameSessionRepository<IgniteSession> {
    /** Default session cache name. */
    public static final String DEFAULT_SESSION_MAP_NAME = "spring:session:sessions";

    /** Session cache. */
    private final IgniteCache<String, IgniteSession> sessions;

    /** Resolves the principal name of a session. */
    private final PrincipalNameIndexResolver<IgniteSession> principalResolver = new PrincipalNameIndexResolver<>();

    /** When a session is written. */
    private SaveMode saveMode = SaveMode.ON_SET_ATTRIBUTE;

    /** Max inactive interval of new sessions. */
    private Duration dfltMaxInactiveInterval = MapSession.DEFAULT_MAX_INACTIVE_INTERVAL;

    /**
     * @param ignite Ignite.
     * @param sessionMapName Session cache name.
     */
    public IgniteIndexedSessionRepository(Ignite ignite, String sessionMapName) {
        sessions = ignite.getOrCreateCache(sessionMapName);
    }

    /**
     * @param saveMode When a session is written: {@link SaveMode#ALWAYS} writes it on every save, other modes only
     * when it was changed.
     */
    public void setSaveMode(SaveMode saveMode) {
        this.saveMode = saveMode;
    }

    /**
     * @param seconds Max inactive interval of new sessions, seconds.
     */
    public void setDefaultMaxInactiveInterval(int seconds) {
        dfltMaxInactiveInterval = Duration.ofSeconds(seconds);
    }

    /** {@inheritDoc} */
    @Override public IgniteSession createSession() {
        MapSession ses = new MapSession();

        ses.setMaxInactiveInterval(dfltMaxInactiveInterval);

        return new IgniteSession(ses, true);
    }

    /** {@inheritDoc} */
    @Override public void save(IgniteSession ses) {
        MapSession data = ses.getDelegate();

        if (!data.getId().equals(data.getOriginalId())) {
            sessions.remove(data.getOriginalId());

            ses.resetOriginalId();

            data = ses.getDelegate();
        }
        else if (saveMode != SaveMode.ALWAYS && !ses.isChanged())
            return;

        String principal = principalResolver.resolveIndexValueFor(ses);

        if (principal != null)
            data.setAttribute(PRINCIPAL_NAME_INDEX_NAME, principal);

        Duration maxInactive = data.getMaxInactiveInterval();

        IgniteCache<String, IgniteSession> cache = maxInactive.isNegative() ? sessions : sessions.withExpiryPolicy(
            new TouchedExpiryPolicy(new javax.cache.expiry.Duration(TimeUnit.SECONDS, maxInactive.getSeconds())));

        cache.put(data.getId(), ses);

        ses.markSaved();
    }

    /** {@inheritDoc} */
    @Override public IgniteSession findById(String id) {
        IgniteSession ses = sessions.get(id);

        if (ses == null)
            return null;

        if (ses.isExpired()) {
            deleteById(id);

            return null;
        }

        return ses;
    }

    /** {@inheritDoc} */
    @Override public void deleteById(String id) {
        sessions.remove(id);
    }

    /** {@inheritDoc} */
    @Override public Map<String, IgniteSession> findByIndexNameAndIndexValue(String idxName, String idxVal) {
        Map<String, IgniteSession> res = new HashMap<>();

        if (!PRINCIPAL_NAME_INDEX_NAME.equals(idxName))
            return res;

        try (QueryCursor<Cache.Entry<String, IgniteSession>> cur = sessions.query(new ScanQuery<>())) {
            for (Cache.Entry<String, IgniteSession> e : cur) {
                IgniteSession ses = e.getValue();

                if (idxVal.equals(ses.getAttribute(PRINCIPAL_NAME_INDEX_NAME)) && !ses.isExpired())
                    res.put(e.getKey(), ses);
            }
        }

        return res;
    }
}
