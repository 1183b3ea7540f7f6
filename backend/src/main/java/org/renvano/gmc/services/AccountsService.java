/*
 * Manages accounts for Spring Security, covering lookup by email, local, anonymous and
 * provider-linked registration, profile changes, activation and password reset. Most write paths
 * do a lookup and a save inside txTemplate and publish an account event only after that block
 * returns, so the event carries the saved account. Passwords are encoded before they are stored,
 * and save re-encodes only a password that changed. When no admin exists at startup, a random
 * admin creation token is generated, and create requires that token to make the first admin.
 */
package org.renvano.gmc.services;

import java.time.LocalDateTime;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.config.AccountConfiguration;
import org.renvano.gmc.config.ApplicationConfiguration;
import org.renvano.gmc.config.SignUpConfiguration;
import org.renvano.gmc.db.EntityAlreadyExistsException;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.ProviderAccount;
import org.renvano.gmc.dto.ProviderAccountId;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.event.EventPublisher;
import org.renvano.gmc.repositories.AccountsRepository;
import org.renvano.gmc.repositories.ProviderAccountRepository;
import org.renvano.gmc.web.model.ChangeUserRequest;
import org.renvano.gmc.web.security.AccountStatusChecker;
import org.renvano.gmc.web.security.MissingConfirmRegistrationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

import static java.time.temporal.ChronoUnit.MILLIS;
import static org.renvano.gmc.event.AccountEventType.ACCOUNT_CREATE;
import static org.renvano.gmc.event.AccountEventType.ACCOUNT_DELETE;
import static org.renvano.gmc.event.AccountEventType.ACCOUNT_UPDATE;
import static org.renvano.gmc.event.AccountEventType.PASSWORD_CHANGED;
import static org.renvano.gmc.event.AccountEventType.PASSWORD_RESET;
import static org.renvano.gmc.event.AccountEventType.RESET_ACTIVATION_TOKEN;
import static org.renvano.gmc.messages.GmcMessageSource.message;
import static org.renvano.gmc.utils.AdminTokenUtils.printAdminAccountBanner;

/**
 * Service for managing user accounts.
 */
@Service
public class AccountsService implements UserDetailsService {

    /**
     * Also passed to the banner printer that shows the admin creation token.
     */
    private static final Logger log = LoggerFactory.getLogger(AccountsService.class);

    /**
     * Application configuration.
     */
    private final ApplicationConfiguration appCfg;

    /**
     * Groups a lookup and the save that depends on it into one transaction, so a thrown exception
     * stores nothing.
     */
    private final TransactionTemplate txTemplate;

    /** Accounts repo. */
    private final AccountsRepository accountsRepo;

    /** Provider accounts repo. */
    private final ProviderAccountRepository providerAccRepo;

    /**
     * Publishes account events. Most callers publish after the transaction block returns, not
     * inside it.
     */
    private final EventPublisher evtPublisher;

    /**
     * Every path that stores a raw password encodes it first.
     */
    private final PasswordEncoder encoder;

    /**
     * Applied before a reset token is issued and again when it is used. A rejected account makes
     * it throw.
     */
    private final UserDetailsChecker userDetailsChecker;

    /**
     * When true, create accepts a new account only through the admin token path.
     */
    private final boolean disableSignup;

    /**
     * When true, new accounts get an activation token and register throws instead of returning the
     * account.
     */
    private final boolean activationEnabled;

    /** Minimal interval between activation sends, in milliseconds. */
    private final long activationSndTimeout;

    /** Token required to create the first admin account. */
    private volatile String adminCreationToken;

    /**
     * The sign-up and activation settings are read once here and copied into final fields, so the
     * service keeps the values it saw at construction.
     */
    public AccountsService(
        ApplicationConfiguration appCfg,
        SignUpConfiguration signUpCfg,
        AccountConfiguration accCfg,
        PasswordEncoder encoder,
        AccountsRepository accountsRepo,
        ProviderAccountRepository providerAccRepo,
        TransactionTemplate txTemplate,
        EventPublisher evtPublisher
    ) {
        disableSignup = !signUpCfg.isEnabled();
        userDetailsChecker = new AccountStatusChecker(accCfg);
        activationEnabled = accCfg.getActivation().isEnabled();
        activationSndTimeout = accCfg.getActivation().getSendTimeout();

        this.appCfg = appCfg;
        this.encoder = encoder;
        this.accountsRepo = accountsRepo;
        this.providerAccRepo = providerAccRepo;
        this.txTemplate = txTemplate;
        this.evtPublisher = evtPublisher;
    }

    /** Generates an admin creation token when no admin exists yet. */
    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady(ApplicationReadyEvent ignored) {
        // The token is set only if no admin exists. Otherwise it stays null, and create rejects
        // any admin token with err.admin-already-exists.
        if (!adminExists()) {
            adminCreationToken = UUID.randomUUID().toString();

            // Shows the token together with the base URL so the first admin account can be
            // created.
            printAdminAccountBanner(appCfg.baseUrl(), adminCreationToken, log);
        }
    }

    /** {@inheritDoc} */
    @Override public Account loadUserByUsername(String email) throws UsernameNotFoundException {
        // The lookup ignores case, so Foo@x and foo@x are the same user. A missing account becomes
        // UsernameNotFoundException.
        return accountsRepo.findByEmailIgnoreCase(email).orElseThrow(() -> new UsernameNotFoundException(email));
    }

    public Optional<Account> findByProviderAccount(ProviderAccountId providerAccountId) {
        // Empty when the provider link or the account it points to is missing.
        return providerAccRepo.findById(providerAccountId).flatMap(providerAcc ->
            accountsRepo.findById(providerAcc.getAccountId()));
    }

    public Account registerAnonymous() {
        // The address has the form user<uuid>@local, and its local part also becomes the initial
        // raw password.
        String email = nextEmail();

        // Placeholder profile marked anonymous. save clears the flag once the email changes.
        Account acc = new Account()
            .setEmail(email)
            .setPassword(email.split("@")[0])
            .setFirstName("John")
            .setLastName("Doe")
            .setCompany("n/a")
            .setCountry("Rest of the World")
            .setIndustry("Other")
            .setAnonymous(true);

        // Uses a null admin token, so this fails when sign-up is disabled. With activation on, it
        // ends in MissingConfirmRegistrationException.
        return register(acc);
    }

    public Account register(Account acc) {
        // The cast selects the admin-token overload over the provider one.
        return register(acc, (String)null);
    }

    /** Registers an account linked to the given provider account. */
    public Account register(Account acc, ProviderAccountId providerAccId) {
        // This overload saves directly instead of calling create, so no sign-up, admin or
        // activation handling applies and no event is published.
        acc.setPassword(encoder.encode(acc.getPassword()));

        return txTemplate.execute(state -> {
            // Email uniqueness is checked ignoring case inside the same transaction as the save.
            if (accountsRepo.findByEmailIgnoreCase(acc.getEmail()).isPresent())
                throw new EntityAlreadyExistsException(
                    message("err.account-with-email-exists", acc.getEmail()));

            ProviderAccount providerAcc = new ProviderAccount(providerAccId, acc.getId());

            // saveIfAbsent returns false when the provider id is already linked. Throwing here
            // happens before the account is saved.
            if (!providerAccRepo.saveIfAbsent(providerAccId, providerAcc))
                throw new EntityAlreadyExistsException(
                    message("err.account-with-provider-exists"));

            return accountsRepo.save(acc.getId(), acc);
        });
    }

    /** Registers an account; with activation enabled, requires email confirmation first. */
    public Account register(Account acc, String adminToken) {
        // create has already stored the account, including an activation token when activation is
        // on.
        acc = create(acc, adminToken);

        if (activationEnabled) {
            // The account exists at this point. The exception tells the caller that the email must
            // be confirmed through the token sent by this event.
            evtPublisher.publish(new Event(RESET_ACTIVATION_TOKEN, acc));

            throw new MissingConfirmRegistrationException(
                message("err.confirm-email"),
                acc.getEmail()
            );
        }
        else
            evtPublisher.publish(new Event(ACCOUNT_CREATE, acc));

        return acc;
    }

    void delete(UUID accId) {
        // The account is read before it is deleted so that the delete event can carry it.
        Account acc = txTemplate.execute(status -> {
            Account acc0 = accountsRepo.findByAccountId(accId);

            accountsRepo.deleteById(accId);

            return acc0;
        });

        // Provider links are removed after the transaction block, outside it.
        providerAccRepo.deleteAllByAccountId(accId);

        evtPublisher.publish(new Event(ACCOUNT_DELETE, acc));
    }

    @Transactional
    public void activateAccount(UUID accId) {
        // Runs in the Spring-managed transaction from @Transactional instead of txTemplate, and
        // publishes no event.
        Account acc = accountsRepo.findByAccountId(accId);

        acc.activate();

        accountsRepo.save(acc.getId(), acc);
    }

    public void resetActivationToken(String email) {
        // Resending is refused outright when activation is off.
        if (!activationEnabled)
            throw new IllegalAccessError(message("err.activation-not-enabled"));

        Account acc = txTemplate.execute(status -> {
            Account acc0 = loadUserByUsername(email);

            // Throttles resends. With a 60000 ms timeout, a request 30 s after the last send
            // throws.
            if (MILLIS.between(acc0.getActivationSentAt(), LocalDateTime.now()) < activationSndTimeout)
                throw new IllegalAccessError(message("err.too-many-activation-attempts"));

            acc0.resetActivationToken();

            accountsRepo.save(acc0.getId(), acc0);

            return acc0;
        });

        // Published after the block returns, so the notification sees the saved token.
        evtPublisher.publish(new Event(RESET_ACTIVATION_TOKEN, acc));
    }

    public Account merge(UUID accId, ChangeUserRequest params) {
        // Copies every profile field from the request. An empty password keeps the stored hash,
        // and save encodes a new one.
        return save(accId, acc -> {
            acc.setEmail(params.getEmail());
            acc.setFirstName(params.getFirstName());
            acc.setLastName(params.getLastName());
            acc.setPhone(params.getPhone());
            acc.setCountry(params.getCountry());
            acc.setCompany(params.getCompany());
            acc.setIndustry(params.getIndustry());
            if (!F.isEmpty(params.getPassword()))
                acc.setPassword(params.getPassword());
            acc.setPermitEmailContact(params.isPermitEmailContact());
            acc.setPermitPhoneContact(params.isPermitPhoneContact());

            return acc;
        });
    }

    /** Applies the change to the account and saves it, re-encoding a changed password. */
    protected Account save(UUID accId, Function<Account, Account> fn) {
        Account res = txTemplate.execute(status -> {

            // The old email and password are captured before fn runs so the changes can be
            // detected afterwards.
            Account acc = accountsRepo.findByAccountId(accId);

            String oldEmail = acc.getEmail();
            String oldPwd = acc.getPassword();

            acc = fn.apply(acc);

            // The email comparison ignores case. A new address must be unused, and it turns an
            // anonymous account into a regular one.
            if (!oldEmail.equalsIgnoreCase(acc.getEmail())) {
                if (accountsRepo.findByEmailIgnoreCase(acc.getEmail()).isPresent())
                    throw new EntityAlreadyExistsException(
                        message("err.account-with-email-exists", acc.getEmail()));

                acc.setAnonymous(false);
            }

            String pwd = acc.getPassword();

            // A password equal to the stored value counts as unchanged, so the stored hash is not
            // encoded a second time. For example, merge with an empty password keeps oldPwd, and
            // nothing is encoded.
            if (!F.isEmpty(pwd) && !pwd.equals(oldPwd))
                acc.setPassword(encoder.encode(pwd));

            accountsRepo.save(acc.getId(), acc);

            return acc;
        });

        // Published only after the transaction block returns successfully.
        evtPublisher.publish(new Event(ACCOUNT_UPDATE, res));

        return res;
    }

    public void forgotPassword(String email) {
        Account acc = txTemplate.execute(status -> {
            Account acc0 = loadUserByUsername(email);
            // The checker throws before any token is set, so a rejected account gets no reset
            // token.
            userDetailsChecker.check(acc0);
            // A random token is saved on the account and delivered through the PASSWORD_RESET
            // event.
            acc0.setResetPasswordToken(UUID.randomUUID().toString());

            accountsRepo.save(acc0.getId(), acc0);

            return acc0;
        });

        evtPublisher.publish(new Event(PASSWORD_RESET, acc));
    }

    @Transactional
    public void resetPasswordByToken(String email, String resetPwdTok, String newPwd) {
        Account acc = loadUserByUsername(email);

        // A wrong token, or one already cleared to null by an earlier reset, gives
        // EntityNotFoundException.
        if (!resetPwdTok.equals(acc.getResetPasswordToken()))
            throw new EntityNotFoundException(message("err.account-not-found-by-token"));

        // Status is checked again when the token is used, not only when it was issued.
        userDetailsChecker.check(acc);
        acc.setPassword(encoder.encode(newPwd));
        // Clearing the token makes each reset token work once.
        acc.setResetPasswordToken(null);

        accountsRepo.save(acc.getId(), acc);
        evtPublisher.publish(new Event(PASSWORD_CHANGED, acc));
    }

    protected Account create(Account acc) {
        return create(acc, null);
    }

    /** Creates an account; a non-empty admin token makes it the first admin. */
    protected Account create(Account acc, String adminToken) {
        // Encoding happens before the transaction, so a failed save still leaves acc holding the
        // hash.
        acc.setPassword(encoder.encode(acc.getPassword()));

        // The token is set before the save, so the stored account already holds it.
        if (activationEnabled)
            acc.resetActivationToken();

        return txTemplate.execute(state -> {
            if (accountsRepo.findByEmailIgnoreCase(acc.getEmail()).isPresent())
                throw new EntityAlreadyExistsException(
                    message("err.account-with-email-exists", acc.getEmail()));

            // A non-empty token is refused once any admin exists or when it differs from the
            // startup token. With no admin and a matching token, the account becomes admin even
            // when sign-up is disabled.
            if (!F.isEmpty(adminToken)) {
                if (adminExists())
                    throw new AuthenticationServiceException(message("err.admin-already-exists"));
                else if (!adminToken.equals(adminCreationToken))
                    throw new AuthenticationServiceException(message("err.invalid-admin-creation-token"));

                acc.setAdmin(true);
            }
            else if (disableSignup)
                throw new AuthenticationServiceException(message("err.sign-up-not-allowed"));

            return accountsRepo.save(acc.getId(), acc);
        });
    }

    private String nextEmail() {
        return "user" + UUID.randomUUID() + "@local";
    }

    public boolean adminExists() {
        return accountsRepo.adminExists();
    }

    public Optional<Account> attachProviderAccountByEmail(String email, ProviderAccountId providerAccId) {
        // Links a provider account to an existing account found by email, ignoring case. An empty
        // result means nothing was linked, and an already linked provider id throws.
        return txTemplate.execute(state -> {
            Optional<Account> acc = accountsRepo.findByEmailIgnoreCase(email);

            acc.ifPresent(account -> {
                ProviderAccount providerAcc = new ProviderAccount(providerAccId, account.getId());

                if (!providerAccRepo.saveIfAbsent(providerAccId, providerAcc))
                    throw new EntityAlreadyExistsException(
                        message("err.account-with-provider-exists"));
            });

            return acc;
        });
    }

}
