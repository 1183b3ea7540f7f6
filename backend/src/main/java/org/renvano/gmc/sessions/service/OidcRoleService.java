/*
 * Periodically re-reads the OIDC role claim for users with live sessions and syncs each account's
 * admin and locked flags to it. A scheduled job scans every entry of the Ignite session cache. It
 * skips sessions with no OIDC provider or no principal. For each principal not yet handled in the
 * current run, it loads fresh user info using the session's access token and an ID token with the
 * role claim removed. The resulting claim decides admin toggling, session deletion on demotion,
 * and account locking.
 */
package org.renvano.gmc.sessions.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.cache.Cache;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.spring.sessions.IgniteSession;
import org.renvano.gmc.config.AccountConfiguration;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.OidcSession;
import org.renvano.gmc.dto.UpdateUserRequest;
import org.renvano.gmc.service.IgniteAccountDetailsService;
import org.renvano.gmc.services.account.AdminService;
import org.renvano.gmc.sessions.config.SessionConfiguration;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.renvano.gmc.web.security.oidc.OidcTokenProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.security.oauth2.client.ClientsConfiguredCondition;
import org.springframework.context.annotation.Conditional;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.session.FindByIndexNameSessionRepository;
import org.springframework.session.MapSession;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@Conditional(ClientsConfiguredCondition.class)
@ConditionalOnProperty(name = "account.oidc.rbac.enabled", havingValue = "true")
@RequiredArgsConstructor
public class OidcRoleService {
    public static final String ROLE_ADMIN = "admin";
    public static final String ROLE_REGULAR = "regular";
    public static final String ROLE_NO_ACCESS = "no-access";

    private final AccountConfiguration accountCfg;
    private final OidcTokenProvider tokenProvider;
    private final OidcUserService userService;
    private final IgniteAccountDetailsService accountDetailsService;
    private final AdminService adminService;
    private final SessionService sessionSrvc;

    @Value("${account.oidc.rbac.attributeName:cc-role}")
    private final String roleAttribute;
    @Qualifier("USERS_IGNITE")
    private final GccProxy ignite;

    /**
     * Holds principals already synced in the current scan. It is cleared at the start of each run
     * and filled only after a successful sync, so if one session fails, a later session of the
     * same principal can still retry.
     */
    private final Set<String> processedPrincipalsHolder = new HashSet<>();

    @Scheduled(fixedDelayString = "${account.oidc.rbac.role-update-job-interval:10000}")
    public void checkOidcRoles() {
        boolean rbacEnabled = accountCfg.isRbacEnabled();

        if (!rbacEnabled) {
            return;
        }

        // Clearing here makes each run check every principal again; without it, a principal would
        // be synced only once for the life of this bean.
        processedPrincipalsHolder.clear();

        GccCacheProxy<String, IgniteSession> sesCache = ignite.cache(SessionConfiguration.SESSION_CACHE_NAME);

        // The try-with-resources block closes the scan cursor even if iteration throws.
        try (QueryCursor<Cache.Entry<String, IgniteSession>> cur = sesCache.query(new ScanQuery<>())) {
            for (Cache.Entry<String, IgniteSession> entry : cur) {
                // Catching per entry keeps one broken session from stopping the scan of the
                // remaining sessions.
                try {
                    checkAndUpdateSessionRoles(entry.getValue());
                }
                catch (Exception e) {
                    log.warn("Failed to check OIDC roles for session: " + entry.getKey(), e);
                }
            }
        }
    }

    private void checkAndUpdateSessionRoles(IgniteSession session) {
        MapSession mapSes = session.getDelegate();

        OidcSession oidcSes = mapSes.getAttribute("scopedTarget.oidcSession");

        // Sessions without this attribute or without a provider are skipped, since the provider is
        // needed to pick the client registration below.
        if (oidcSes == null || oidcSes.getProvider() == null) {
            return;
        }

        String principal = mapSes.getAttribute(FindByIndexNameSessionRepository.PRINCIPAL_NAME_INDEX_NAME);

        if (principal == null) {
            log.warn("Failed to find principal for session: " + session.getId());

            return;
        }

        // Another session of the same principal was already synced in this run, so the user-info
        // call is not repeated.
        if (processedPrincipalsHolder.contains(principal)) {
            return;
        }

        try {
            OAuth2AccessToken accessToken = tokenProvider.getAccessToken(session.getId());

            // Without an access token the user-info request cannot be made, so the principal stays
            // unprocessed and another of its sessions may still succeed.
            if (accessToken == null) {
                return;
            }

            // The ID token is passed with the role claim stripped, so the role read from the
            // loaded user cannot fall back to the value the ID token held at login.
            OidcUserRequest userReq = new OidcUserRequest(
                    tokenProvider.getClientRegistration(oidcSes.getProvider()),
                    accessToken,
                    noRoleClaimToken(oidcSes.getIdToken()));

            OidcUser oidcUser = userService.loadUser(userReq);

            Account account = accountDetailsService.loadUserByUsername(principal);

            handleOidcRole(oidcUser, account);

            processedPrincipalsHolder.add(principal);
        }
        catch (Exception e) {
            log.warn("Failed to check and update OIDC role for user[email={}, sessionId={}].",
                    principal, session.getId(), e);
        }
    }

    public void handleOidcRole(OidcUser oidcUser, Account acc) {
        String role = oidcUser.getClaim(roleAttribute);

        // A missing claim is treated as no-access, which leads to the account being locked below.
        if (role == null) {
            role = ROLE_NO_ACCESS;
        }

        // The comparison ignores case. A claim of "Admin" gives admin and unlocked, "regular"
        // gives non-admin and unlocked, and "no-access" or any other value gives non-admin and
        // locked.
        boolean isAdmin = ROLE_ADMIN.equalsIgnoreCase(role);
        // The admin flag is written only when it changes. On demotion, all sessions under the
        // account's email are deleted, so the user must sign in again without admin rights.
        if (isAdmin != acc.isAdmin()) {
            adminService.toggle(acc.getId(), isAdmin);

            if (!isAdmin) {
                sessionSrvc.deleteSessionsByPrincipal(acc.getEmail());
            }
        }

        boolean isLocked = !isAdmin && !ROLE_REGULAR.equalsIgnoreCase(role);
        if (isLocked != acc.isLocked()) {
            adminService.updateUser(acc.getId(), new UpdateUserRequest().setUserLocked(isLocked));
        }

        // Updates the passed account in place, so the caller sees the synced flags.
        acc.setAdmin(isAdmin);
        acc.setLocked(isLocked);
    }

    private OidcIdToken noRoleClaimToken(OidcIdToken originalToken) {
        // Make a copy of the original token's claims
        Map<String, Object> claims = new HashMap<>(originalToken.getClaims());
        
        claims.remove(roleAttribute);

        // Create a new OidcIdToken instance using the copied claims
        return new OidcIdToken(
                originalToken.getTokenValue(),
                originalToken.getIssuedAt(),
                originalToken.getExpiresAt(),
                claims
        );
    }
}
