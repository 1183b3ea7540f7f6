package org.renvano.gmc.services.account;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.UUID;
import java.util.function.Function;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.config.AccountConfiguration;
import org.renvano.gmc.config.ApplicationConfiguration;
import org.renvano.gmc.db.EntityAlreadyExistsException;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.OidcSession;
import org.renvano.gmc.dto.ProviderAccount;
import org.renvano.gmc.dto.ProviderAccountId;
import org.renvano.gmc.event.AccountEventType;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.event.EventPublisher;
import org.renvano.gmc.repositories.ProviderAccountRepository;
import org.renvano.gmc.utils.AdminTokenUtils;
import org.renvano.gmc.web.model.ChangeUserRequest;
import org.renvano.gmc.web.security.AccountDetailsService;
import org.renvano.gmc.web.security.AccountStatusChecker;
import org.renvano.gmc.web.security.MissingConfirmRegistrationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

import static org.renvano.gmc.messages.GmcMessageSource.message;

/**
 * That service provide accounts service.
 */
@Service
public class AccountsService {
    public static final String DFLT_COUNTRY = "Rest of the World";

    private static final Logger log = LoggerFactory.getLogger(AccountsService.class);

    /** Application configuration */
    private final ApplicationConfiguration appCfg;

    /** Account details service. */
    private final AccountDetailsService accountDetailsSrvc;

    /** TX template. */
    private final TransactionTemplate txTemplate;

    /** Provider accounts repository. */
    private final ProviderAccountRepository providerAccRepo;

    /** Event publisher to notify other components about account events. */
    private final EventPublisher evtPublisher;

    /** Account status checker. */
    private final UserDetailsChecker userDetailsChecker;

    /** Current OIDC session. */
    private final OidcSession oidcSes;

    /** Is system sign up disabled. */
    private final boolean disableSignup;

    /** Is system anonymous disabled. */
    private final boolean disableAnonymous;

    /** Does system require email activation. */
    private final boolean activationEnabled;

    /** Timeout for activation send. */
    private final long activationSndTimeout;

    /** Token required to create the first admin account. */
    private volatile String adminCreationToken;

    /**
     * @param accCfg Account configuration.
     */
    public AccountsService(ApplicationConfiguration appCfg,
        AccountDetailsService accountDetailsSrvc,
        AccountConfiguration accCfg,
        ProviderAccountRepository providerAccRepo,
        TransactionTemplate txTemplate,
        EventPublisher evtPublisher,
        OidcSession oidcSes) {
        disableSignup = !accCfg.getSignup().isEnabled();
        disableAnonymous = !accCfg.getAnonymous().isEnabled();
        activationEnabled = accCfg.getActivation().isEnabled();
        activationSndTimeout = accCfg.getActivation().getSendTimeout();
        this.userDetailsChecker = new AccountStatusChecker(accCfg);

        this.appCfg = appCfg;
        this.accountDetailsSrvc = accountDetailsSrvc;
        this.providerAccRepo = providerAccRepo;
        this.txTemplate = txTemplate;
        this.evtPublisher = evtPublisher;
        this.oidcSes = oidcSes;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady(ApplicationReadyEvent ignored) {
        if (!adminExists()) {
            adminCreationToken = UUID.randomUUID().toString();

            AdminTokenUtils.printAdminAccountBanner(appCfg.baseUrl(), adminCreationToken, log);
        }
    }

    /**
     * @param email Email.
     * @return Account associated with that email.
     */
    public Account loadUserByUsername(String email) throws UsernameNotFoundException {
        return (Account)accountDetailsSrvc.loadUserByUsername(email);
    }

    /**
     * @return Registered anonymous account.
     */
    public Account registerAnonymous() {
        if (disableAnonymous)
            throw new AuthenticationServiceException(message("err.anonymous-registration-not-allowed"));

        String email = nextEmail();

        Account acc = new Account()
            .setEmail(email)
            .setPassword(email.split("@")[0])
            .setFirstName("John")
            .setLastName("Doe")
            .setCompany("n/a")
            .setCountry(DFLT_COUNTRY)
            .setIndustry("Other")
            .setAnonymous(true);

        return register(acc);
    }

    /**
     * @param account New account.
     * @return Created account.
     */
    public Account register(Account account) {
        return register(account, (String)null);
    }

    /**
     * @param account    Account to register.
     * @param providerAccId Provider account id.
     * @return Created account.
     */
    public Account register(Account account, ProviderAccountId providerAccId) {
        account.setPassword(null);

        return txTemplate.execute(state -> {
            if (accountDetailsSrvc.userExists(account.getEmail()))
                throw new EntityAlreadyExistsException(message("err.account-with-email-exists", account.getEmail()));

            ProviderAccount providerAcc = new ProviderAccount(providerAccId, account.getId());

            if (!providerAccRepo.saveIfAbsent(providerAccId, providerAcc))
                throw new EntityAlreadyExistsException(message("err.account-with-provider-exists"));

            accountDetailsSrvc.createUser(account);

            return account;
        });
    }

    /**
     * @param account    Account to register.
     * @param adminToken Admin creation token.
     * @return Created account.
     */
    public Account register(Account account, String adminToken) {
        // throws EntityAlreadyExistsException if that email is already registered
        account = create(account, adminToken);

        if (activationEnabled && !account.isAnonymous()) {
            evtPublisher.publish(new Event(AccountEventType.RESET_ACTIVATION_TOKEN, account));

            throw new MissingConfirmRegistrationException(message("err.confirm-email"), account.getEmail());
        }

        evtPublisher.publish(new Event(AccountEventType.ACCOUNT_CREATE, account));

        return account;
    }

    /**
     * @param email Account email.
     */
    public void delete(String email) {
        Account acc = loadUserByUsername(email);

        accountDetailsSrvc.deleteUser(email);

        evtPublisher.publish(new Event(AccountEventType.ACCOUNT_DELETE, acc));
    }

    /**
     * @param email Email.
     */
    public void resetActivationToken(String email) {
        if (!activationEnabled)
            throw new IllegalAccessError(message("err.activation-not-enabled"));

        Account acc = txTemplate.execute(status -> {
            Account acc0 = loadUserByUsername(email);

            if (ChronoUnit.MILLIS.between(acc0.getActivationSentAt(), LocalDateTime.now()) < activationSndTimeout)
                throw new IllegalAccessError(message("err.too-many-activation-attempts"));

            acc0.resetActivationToken();

            accountDetailsSrvc.updateUser(acc0);

            return acc0;
        });

        evtPublisher.publish(new Event(AccountEventType.RESET_ACTIVATION_TOKEN, acc));
    }

    /**
     * @param email  Account email.
     * @param params Parameters to merge.
     * @return Account to merge.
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

            acc.setPermitEmailContact(params.isPermitEmailContact());
            acc.setPermitPhoneContact(params.isPermitPhoneContact());

            return acc;
        });
    }

    /**
     * @param pwd New password.
     */
    public void changePassword(String pwd) {
        checkChangePasswordAllowed();

        accountDetailsSrvc.changePassword(null, pwd);
    }

    /**
     * @param email Account email.
     * @param fn    Function that fills the {@link Account}.
     */
    protected Account save(String email, Function<Account, Account> fn) {
        Account res = txTemplate.execute(status -> {
            Account acc = loadUserByUsername(email);

            acc = fn.apply(acc);

            if (!email.equalsIgnoreCase(acc.getEmail())) {
                if (accountDetailsSrvc.userExists(acc.getEmail()))
                    throw new EntityAlreadyExistsException(message("err.account-with-email-exists", acc.getEmail()));

                acc.setAnonymous(false);
            }

            accountDetailsSrvc.updateUser(acc);

            return acc;
        });

        evtPublisher.publish(new Event(AccountEventType.ACCOUNT_UPDATE, res));

        return res;
    }

    /**
     * @param email Email.
     */
    public void forgotPassword(String email) {
        Account acc = loadUserByUsername(email);

        checkChangePasswordAllowed(acc);

        userDetailsChecker.check(acc);

        acc.setResetPasswordToken(UUID.randomUUID().toString());

        accountDetailsSrvc.updateUser(acc);

        evtPublisher.publish(new Event(AccountEventType.PASSWORD_RESET, acc));
    }

    /**
     * @param email       Email
     * @param resetPwdTok Password reset token.
     * @param newPwd      New password
     */
    @Transactional
    public void resetPasswordByToken(String email, String resetPwdTok, String newPwd) {
        Account acc = loadUserByUsername(email);

        checkChangePasswordAllowed(acc);

        if (!resetPwdTok.equals(acc.getResetPasswordToken()))
            throw new EntityNotFoundException(message("err.account-not-found-by-token"));

        userDetailsChecker.check(acc);

        accountDetailsSrvc.updatePassword(acc, newPwd);

        evtPublisher.publish(new Event(AccountEventType.PASSWORD_CHANGED, acc));
    }

    /**
     * @return All registered accounts.
     */
    public Iterable<Account> findAll() {
        return accountDetailsSrvc.findAll();
    }

    /**
     * @param accId Account id.
     * @return Found account.
     */
    public Account findByAccountId(UUID accId) {
        return accountDetailsSrvc.findByAccountId(accId);
    }

    /**
     * @return {@code true} If admin already exists.
     */
    boolean adminExists() {
        return accountDetailsSrvc.adminExists();
    }

    /**
     * @param account Account to create.
     * @return Created account.
     */
    protected Account create(Account account) {
        return create(account, null);
    }

    /**
     * @param account    Account to create.
     * @param adminToken Admin creation token.
     * @return Created account.
     */
    protected Account create(Account account, String adminToken) {
        if (activationEnabled && !account.isAnonymous())
            account.resetActivationToken();

        return txTemplate.execute(state -> {
            if (accountDetailsSrvc.userExists(account.getEmail()))
                throw new EntityAlreadyExistsException(message("err.account-with-email-exists", account.getEmail()));

            if (!F.isEmpty(adminToken)) {
                if (adminExists())
                    throw new AuthenticationServiceException(message("err.admin-already-exists"));

                if (!adminToken.equals(adminCreationToken))
                    throw new AuthenticationServiceException(message("err.invalid-admin-creation-token"));

                account.setAdmin(true);
            } else if (disableSignup)
                throw new AuthenticationServiceException(message("err.sign-up-not-allowed"));

            accountDetailsSrvc.createUser(account);

            return account;
        });
    }

    /**
     * @return Next email to register.
     */
    private String nextEmail() {
        return "user" + UUID.randomUUID() + "@local";
    }

    /**
     * @param acc        Account.
     * @param adminToken Admin creation token.
     * @return Updated account if admin don't yet exists and the token is valid.
     */
    public Account grantAdmin(Account acc, String adminToken) {
        if (acc.isAdmin())
            return acc;

        if (!adminToken.equals(adminCreationToken))
            throw new AuthenticationServiceException(message("err.invalid-admin-creation-token"));

        return save(acc.getEmail(), account -> {
            if (adminExists())
                throw new AuthenticationServiceException(message("err.admin-already-exists"));

            return account.setAdmin(true);
        });
    }

    /** Forbids password change for users logged in through an OIDC provider when sign up is disabled. */
    private void checkChangePasswordAllowed() {
        if (disableSignup && !F.isEmpty(oidcSes.getProvider()))
            throw new AccessDeniedException(message("err.oidc-users-change-password-forbidden"));
    }

    /** Forbids password change for accounts without a password when sign up is disabled. */
    private void checkChangePasswordAllowed(Account acc) {
        if (disableSignup && acc.getPassword() == null)
            throw new AccessDeniedException(message("err.oidc-users-change-password-forbidden"));
    }
}
