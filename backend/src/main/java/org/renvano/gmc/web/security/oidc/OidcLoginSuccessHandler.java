package org.renvano.gmc.web.security.oidc;

import java.io.IOException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.config.AccountConfiguration;
import org.renvano.gmc.config.ApplicationConfiguration;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.OidcSession;
import org.renvano.gmc.dto.ProviderAccountId;
import org.renvano.gmc.repository.ProviderAccountRepository;
import org.renvano.gmc.service.AccountStatusChecker;
import org.renvano.gmc.service.AccountsService;
import org.renvano.gmc.service.IgniteAccountDetailsService;
import org.renvano.gmc.sessions.service.OidcRoleService;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.security.oauth2.client.ClientsConfiguredCondition;
import org.springframework.context.annotation.Conditional;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizedClientRepository;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.stereotype.Component;

/**
 * Ends an OpenID Connect sign-in: maps the provider's user to the stored account (by the provider link, else by
 * e-mail, else registers it), keeps the tokens in the {@link OidcSession}, applies the role claim (when RBAC is on)
 * and puts the account into the security context, then redirects to the application.
 */
@Component
@Conditional(ClientsConfiguredCondition.class)
@RequiredArgsConstructor
public class OidcLoginSuccessHandler implements AuthenticationSuccessHandler {
    /** Stored accounts. */
    private final IgniteAccountDetailsService accDetailsSrvc;

    /** Accounts service. */
    private final AccountsService accountsSrvc;

    /** Links of provider accounts. */
    private final ProviderAccountRepository providerAccRepo;

    /** Authorized clients (tokens of the sign-in). */
    private final OAuth2AuthorizedClientRepository authorizedClientRepo;

    /** OIDC data of the HTTP session. */
    private final OidcSession oidcSes;

    /** Role claim handler, present when OIDC RBAC is enabled. */
    private final ObjectProvider<OidcRoleService> roleSrvc;

    /** Account settings. */
    private final AccountConfiguration accCfg;

    /** Application settings. */
    private final ApplicationConfiguration appCfg;

    /** {@inheritDoc} */
    @Override public void onAuthenticationSuccess(HttpServletRequest req, HttpServletResponse res, Authentication auth)
        throws IOException, ServletException {
        OAuth2AuthenticationToken tok = (OAuth2AuthenticationToken)auth;
        OidcUser user = (OidcUser)tok.getPrincipal();
        String provider = tok.getAuthorizedClientRegistrationId();

        Account acc = account(user, new ProviderAccountId(provider, user.getSubject()));

        OAuth2AuthorizedClient client = authorizedClientRepo.loadAuthorizedClient(provider, tok, req);

        oidcSes.setProvider(provider).setAccessToken(client.getAccessToken()).setRefreshToken(client.getRefreshToken())
            .setIdToken(user.getIdToken()).setName(user.getFullName());

        roleSrvc.ifAvailable(srvc -> srvc.handleOidcRole(user, acc));

        try {
            new AccountStatusChecker(accCfg).check(acc);
        }
        catch (AuthenticationException e) {
            req.getSession().invalidate();

            new SimpleUrlAuthenticationFailureHandler().onAuthenticationFailure(req, res, e);

            return;
        }

        SecurityContext ctx = SecurityContextHolder.createEmptyContext();

        ctx.setAuthentication(UsernamePasswordAuthenticationToken.authenticated(acc, null, acc.getAuthorities()));
        SecurityContextHolder.setContext(ctx);
        new HttpSessionSecurityContextRepository().saveContext(ctx, req, res);

        res.sendRedirect(appCfg.baseUrl());
    }

    /**
     * @param user Provider's user.
     * @param providerAccId Id of the user at the provider.
     * @return Linked account, else the account with the user's e-mail (linked now), else a new registered account.
     */
    private Account account(OidcUser user, ProviderAccountId providerAccId) {
        return providerAccRepo.findById(providerAccId)
            .map(link -> accDetailsSrvc.findByAccountId(link.getAccountId()))
            .orElseGet(() -> {
                if (!accDetailsSrvc.userExists(user.getEmail()))
                    return accountsSrvc.register(new Account().setEmail(user.getEmail())
                        .setFirstName(user.getGivenName()).setLastName(user.getFamilyName()), providerAccId);

                Account acc = accDetailsSrvc.loadUserByUsername(user.getEmail());

                accDetailsSrvc.attachProviderToAccount(providerAccId, acc.getId());

                return acc;
            });
    }
}
