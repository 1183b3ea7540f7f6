package org.renvano.gmc.service;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.config.AccountConfiguration;
import org.renvano.gmc.db.EntityAlreadyExistsException;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.ChangeUserRequest;
import org.renvano.gmc.dto.OidcSession;
import org.renvano.gmc.dto.ProviderAccountId;
import org.renvano.gmc.event.AccountEventType;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.event.EventPublisher;
import org.renvano.gmc.exception.MissingConfirmRegistrationException;
import org.renvano.gmc.exception.TooManyActivationAttemptsException;
import org.renvano.gmc.messages.GmcMessageSource;
import org.jetbrains.annotations.Nullable;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Accounts service.
 */
@Slf4j
@Service
public class AccountsService {
    /** Default country. */
    public static final String DFLT_COUNTRY = "Rest of the World";

    /** Accounts service. */
    private final AccountDetailsService accountDetailsSrvc;

    /** Transaction template. */
    private final TransactionTemplate txTemplate;

    /** Event publisher. */
    private final EventPublisher evtPublisher;

    /** User account status checker. */
    private final UserDetailsChecker userDetailsChecker;

    /** Oidc session. */
    private final OidcSession oidcSes;

    /** Is account activation or approve enabled. */
    private final boolean activationEnabled;

    /** Account activation token send timeout. */
    private final long activationSndTimeout;

    /**
     * Token service.
     */
    private final TokenService tokenSrvc;

    /**
     * Creates accounts service.
     *
     * @param accountDetailsSrvc Account detail srvc.
     * @param accCfg Account config.
     * @param txTemplate Transaction template.
     * @param evtPublisher Events publisher.
     * @param oidcSes Oidc session.
     * @param tokenSrvc Token service.
     */
    public AccountsService(
        AccountDetailsService accountDetailsSrvc,
        AccountConfiguration accCfg,
        TransactionTemplate txTemplate,
        EventPublisher evtPublisher,
        OidcSession oidcSes,
        TokenService tokenSrvc) {
        activationEnabled = accCfg.getActivation().isEnabled();
        activationSndTimeout = accCfg.getActivation().getSendTimeout();
        userDetailsChecker = new AccountStatusChecker(accCfg);

        this.accountDetailsSrvc = accountDetailsSrvc;
        this.txTemplate = txTemplate;
        this.evtPublisher = evtPublisher;
        this.oidcSes = oidcSes;
        this.tokenSrvc = tokenSrvc;
    }

    /** Loads account by email. */
    public Account loadUserByUsername(String email) throws UsernameNotFoundException {
        return (Account) accountDetailsSrvc.loadUserByUsername(email);
    }


    /**
     * Registers account from self-registration link.
     *
     * @param acc Account model.
     * @return Added account.
     */
    public Account register(Account acc) {
        return register(acc, null, null);
    }

    /**
     * Registers account from self-registration link.
     *
     * @param acc Account model.
     * @param providerAccId Provider account id.
     * @return Added account.
     */
    public Account register(Account acc, ProviderAccountId providerAccId) {
        acc = create(acc, providerAccId, null);
        evtPublisher.publish(new Event(AccountEventType.ACCOUNT_CREATE, acc));

        return acc;
    }

    /**
     * Registers account by link.
     *
     * @param acc Account model.
     * @param providerAccId Provider account id.
     * @param adminToken Admin creation token.
     * @return Added account.
     */
    public Account register(Account acc, @Nullable ProviderAccountId providerAccId, @Nullable String adminToken) {
        acc = create(acc, providerAccId, adminToken);

        if (!acc.isEnabled()) {
            evtPublisher.publish(new Event(AccountEventType.RESET_ACTIVATION_TOKEN, acc));

            throw new MissingConfirmRegistrationException(GmcMessageSource.message("err.confirm-email"), acc.getEmail());
        }
        else {
            evtPublisher.publish(new Event(AccountEventType.ACCOUNT_CREATE, acc));

            return acc;
        }
    }

    /**
     * Deletes account by email.
     *
     * @param email Email.
     */
    public void delete(String email) {
        Account acc = loadUserByUsername(email);

        accountDetailsSrvc.deleteUser(email);

        evtPublisher.publish(new Event(AccountEventType.ACCOUNT_DELETE, acc));
    }

    /**
     * Generates a new activation token and send activation message to email.
     *
     * @param email Email.
     */
    public void resetActivationToken(String email) {
        if (!activationEnabled)
            throw new IllegalAccessError(GmcMessageSource.message("err.activation-not-enabled"));

        Account acc = txTemplate.execute(status -> {
            Account acc0 = loadUserByUsername(email);

            long secondsSinceLastAttempt = ChronoUnit.SECONDS.between(acc0.getActivationSentAt(), LocalDateTime.now());
            long activationTimeoutInSeconds = TimeUnit.MILLISECONDS.toSeconds(activationSndTimeout);

            if (secondsSinceLastAttempt <= activationTimeoutInSeconds)
                throw new TooManyActivationAttemptsException(GmcMessageSource.message("err.too-many-activation-attempts", activationTimeoutInSeconds - secondsSinceLastAttempt));

            acc0.resetActivationToken();

            accountDetailsSrvc.updateUser(acc0);

            return acc0;
        });

        evtPublisher.publish(new Event(AccountEventType.RESET_ACTIVATION_TOKEN, acc));
    }

    /**
     * Updates user from params.
     *
     * @param email Email.
     * @param params User changes.
     * @return Updated user.
     */
    public Account merge(String email, ChangeUserRequest params) {
        return save(email, acc -> {
            acc.setEmail(params.getEmail());
            acc.setFirstName(params.getFirstName());
            acc.setLastName(params.getLastName());
            acc.setPhone(params.getPhone());
            acc.setCountry(params.getCountry());
            acc.setCompany(params.getCompany());
            acc.setIndustry(params.getIndustry());
            acc.setJobTitle(params.getJobTitle());
            acc.setPermitEmailContact(params.isPermitEmailContact());
            acc.setPermitPhoneContact(params.isPermitPhoneContact());

            return acc;
        });
    }

    /**
     * Changes user password.
     *
     * @param pwd New password.
     */
    public void changePassword(String pwd) {
        accountDetailsSrvc.changePassword(null, pwd);
    }

    /** Applies changes to account found by email and saves it. */
    public Account save(String email, Function<Account, Account> fn) {
        Account res = txTemplate.execute(status -> {
            Account acc = loadUserByUsername(email);

            acc = fn.apply(acc);

            // Check email unique.
            if (!email.equalsIgnoreCase(acc.getEmail())) {
                if (accountDetailsSrvc.userExists(acc.getEmail()))
                    throw new EntityAlreadyExistsException(GmcMessageSource.message("err.account-with-email-exists", acc.getEmail()));

                if (accountDetailsSrvc.hasAttachedOidcProvider(acc.getId()))
                    throw new AccessDeniedException(GmcMessageSource.message("err.oidc-users-change-email-forbidden"));
            }

            accountDetailsSrvc.updateUser(acc);

            return acc;
        });

        evtPublisher.publish(new Event(AccountEventType.ACCOUNT_UPDATE, res));

        return res;
    }

    /**
     * Resets user password and sends email with reset token.
     *
     * @param email Email.
     */
    public void forgotPassword(String email) {
        Account acc = loadUserByUsername(email);

        userDetailsChecker.check(acc);

        acc.setResetPasswordToken(UUID.randomUUID().toString());

        accountDetailsSrvc.updateUser(acc);

        evtPublisher.publish(new Event(AccountEventType.PASSWORD_RESET, acc));
    }

    /**
     * Checks reset password token of user and resets password.
     *
     * @param email Email.
     * @param resetPwdTok Reset password token.
     * @param newPwd New password.
     */
    @Transactional
    public void resetPasswordByToken(String email, String resetPwdTok, String newPwd) {
        Account acc = loadUserByUsername(email);

        if (!resetPwdTok.equals(acc.getResetPasswordToken()))
            throw new EntityNotFoundException(GmcMessageSource.message("err.account-not-found-by-token"));

        userDetailsChecker.check(acc);

        accountDetailsSrvc.updatePassword(acc, newPwd);

        evtPublisher.publish(new Event(AccountEventType.PASSWORD_CHANGED, acc));
    }

    /**
     * Traverses all accounts.
     *
     * @return Accounts.
     */
    public Iterable<Account> findAll() {
        return accountDetailsSrvc.findAll();
    }

    /**
     * Finds by account id.
     *
     * @param accId Account id.
     */
    public Account findByAccountId(UUID accId) {
        return accountDetailsSrvc.findByAccountId(accId);
    }

    /**
     * Adds account.
     *
     * @param acc Account model.
     * @return Added account.
     */
    public Account create(Account acc) {
        return create(acc, null, null);
    }

    /**
     * Adds account.
     *
     * @param acc Account model.
     * @param providerAccId Provider account id.
     * @param adminToken Admin token.
     * @return Added account.
     */
    public Account create(Account acc, @Nullable ProviderAccountId providerAccId, @Nullable String adminToken) {
        if (activationEnabled && providerAccId == null && !F.isEmpty(acc.getPassword()))
            acc.resetActivationToken();

        return txTemplate.execute(state -> {
            boolean adminTokenExists = !F.isEmpty(adminToken);

            //  Check email unique.
            if (accountDetailsSrvc.userExists(acc.getEmail()))
                throw new EntityAlreadyExistsException(GmcMessageSource.message("err.account-with-email-exists", acc.getEmail()));

            if (adminTokenExists) {
                if (accountDetailsSrvc.adminExists())
                    throw new AuthenticationServiceException(GmcMessageSource.message("err.admin-already-exists"));

                if (!adminToken.equals(tokenSrvc.getAdminCreationToken()))
                    throw new AuthenticationServiceException(GmcMessageSource.message("err.invalid-admin-creation-token"));

                acc.setAdmin(true);
            }

            if (providerAccId != null)
                accountDetailsSrvc.attachProviderToAccount(providerAccId, acc.getId());

            accountDetailsSrvc.createUser(acc);

            return acc;
        });
    }

    /**
     * Grants admin to account.
     *
     * @param acc Account.
     * @param adminToken Admin token.
     * @return Added account.
     */
    public Account grantAdmin(Account acc, String adminToken) {
        if (acc.isAdmin())
            return acc;

        if (!adminToken.equals(tokenSrvc.getAdminCreationToken()))
            throw new AuthenticationServiceException(GmcMessageSource.message("err.invalid-admin-creation-token"));

        return save(acc.getEmail(), account -> {
            if (accountDetailsSrvc.adminExists())
                throw new AuthenticationServiceException(GmcMessageSource.message("err.admin-already-exists"));

            Account res = account.setAdmin(true);

            evtPublisher.publish(new Event(AccountEventType.ACCOUNT_CREATE_BY_GRANT_ADMIN_LINK, res));

            return res;
        });
    }
}
