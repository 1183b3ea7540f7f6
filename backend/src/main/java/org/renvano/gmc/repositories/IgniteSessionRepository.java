package org.renvano.gmc.repositories;

import java.time.Duration;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.renvano.gmc.dto.Account;
import org.renvano.gmc.event.AccountEventType;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.web.security.GccSession;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.session.Session;
import org.springframework.session.SessionRepository;

/**
 * SessionRepository implementation that stores sessions in users cache.
 */
public class IgniteSessionRepository implements SessionRepository<GccSession> {
    /** Session attribute name of security context. */
    public final static String SPRING_SECURITY_CONTEXT = "SPRING_SECURITY_CONTEXT";

    /** Comparator by last access time for sessions. */
    private static final Comparator<GccSession> COMPARATOR = Comparator.comparing(GccSession::getLastAccessedTime);

    /** Session expiration timeout. */
    private final Duration maxInactiveInterval;

    /** Sessions storage. */
    private final GccSessionRepository sesRepo;
    
    /**
     * @param expirationTimeout Session expiration timeout in milliseconds.
     * @param sesRepo Sessions storage.
     */
    public IgniteSessionRepository(long expirationTimeout, GccSessionRepository sesRepo) {
        this.maxInactiveInterval = Duration.ofMillis(expirationTimeout);
        this.sesRepo = sesRepo;
    }

    /** {@inheritDoc} */
    @Override public GccSession createSession() {
        return new GccSession(maxInactiveInterval);
    }

    /** {@inheritDoc} */
    @Override public void save(GccSession ses) {
        // Link session to account if it is not linked yet.
        if (ses.getAccountId() == null) {
            Account acc = getPrincipal(ses);

            if (acc != null)
                ses.setAccountId(acc.getId());
        }

        sesRepo.save(ses.getId(), ses);
    }

    /** {@inheritDoc} */
    @Override public GccSession findById(String sesId) {
        return sesRepo.findById(sesId)
            .map(ses -> {
                if (ses.isExpired()) {
                    deleteById(ses.getId());
                    return null;
                }

                return ses;
            })
            .orElse(null);
    }

    /** {@inheritDoc} */
    @Override public void deleteById(String sesId) {
        sesRepo.deleteById(sesId);
    }

    /**
     * Find all sessions and collect last accessed time groupping by user.
     *
     * @return Collection of last account visit time.
     */
    public Map<UUID, Long> findAllLastAccessed() {
        return sesRepo.findAllByAccountIdNotNull().stream()
            .collect(Collectors.groupingBy(
                GccSession::getAccountId,
                Collectors.maxBy(COMPARATOR))
            )
            .entrySet()
            .stream()
            .collect(Collectors.toMap(
                Map.Entry::getKey,
                e -> e.getValue().map(ses -> ses.getLastAccessedTime().toEpochMilli()).orElse(null)
                )
            );
    }

    /**
     * Update account links in sessions when it's permissions are changed.
     *
     * @param evt Event.
     */
    @EventListener
    public void onAccountEvent(Event<? extends Account> evt) {
        if (evt.getType() == AccountEventType.ACCOUNT_CHANGED_PERMISSIONS)
            updateAccountInSessions(evt.getSource());
    }

    /** Update account in related sessions. */
    private void updateAccountInSessions(Account acc) {
        for (GccSession ses : sesRepo.findAllByAccountId(acc.getId())) {
            SecurityContextImpl ctx = ses.getAttribute(SPRING_SECURITY_CONTEXT);

            if (ctx != null) {
                Authentication auth = ctx.getAuthentication();

                if (auth.getPrincipal() instanceof Account) {
                    ctx.setAuthentication(new UsernamePasswordAuthenticationToken(
                        acc,
                        auth.getCredentials(),
                        acc.getAuthorities())
                    );

                    save(ses);
                }
            }
        }
    }

    /** Extracts account principal from session security context. */
    private static Account getPrincipal(Session ses) {
        SecurityContextImpl ctx = ses.getAttribute(SPRING_SECURITY_CONTEXT);

        if (ctx != null) {
            Authentication auth = ctx.getAuthentication();

            if (auth != null) {
                Object principal = auth.getPrincipal();

                if (principal instanceof Account)
                    return (Account)principal;
            }
        }

        return null;
    }
}
