/*
 * Exposes REST operations under /api/v1/admin for listing accounts with their last session
 * activity, granting or revoking admin rights, and creating, updating and deleting single users.
 * It also registers users in bulk from an uploaded CSV, applies a feature configuration to a
 * cluster and bans a cluster for a period. Each handler runs its request-level guard checks and
 * then passes the work to the injected services and mappers. The controller holds only final
 * collaborators and one constant, so it keeps no state between requests. The guards stop callers
 * from revoking their own admin flag and, when RBAC is enabled, refuse certain changes to accounts
 * attached to an OIDC provider.
 */
package org.renvano.gmc.web.controller;

import jakarta.validation.Valid;

import java.time.Clock;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.account.dto.AccountRecord;
import org.renvano.gmc.account.dto.BatchAccountRegisterResponse;
import org.renvano.gmc.config.AccountConfiguration;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.UpdateUserRequest;
import org.renvano.gmc.dto.UserDetailsResponse;
import org.renvano.gmc.dto.feature.config.FeatureConfigurationRequest;
import org.renvano.gmc.dto.feature.config.WebFeatureConfigurationParams;
import org.renvano.gmc.dto.ratelimiter.ClusterBanRequest;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.service.AccountDetailsService;
import org.renvano.gmc.services.account.AdminService;
import org.renvano.gmc.services.feature.config.FeatureConfigurationService;
import org.renvano.gmc.services.ratelimiter.WebsocketRateSessionService;
import org.renvano.gmc.sessions.service.SessionService;
import org.renvano.gmc.utils.CollectionUtils;
import org.renvano.gmc.web.mapper.AccountMapper;
import org.renvano.gmc.web.mapper.FeatureConfigurationMapper;
import org.renvano.gmc.web.model.SignUpRequest;
import org.renvano.gmc.web.model.ToggleRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Admin controller.
 */
@RestController
@Validated
@RequestMapping("/api/v1/admin")
@AllArgsConstructor
public class AdminController {
    /** Text-csv mime type value */
    private static final String TEXT_CSV_VALUE = "text/csv";

    /** Account configuration. */
    private final AccountConfiguration accCfg;

    /** Session service. */
    private final SessionService sesSrvc;

    /** Admin service. */
    private final AdminService adminSrvc;

    /** Account mapper. */
    private final AccountMapper mapper;

    /** Feature configuration service. */
    private final FeatureConfigurationService featureConfigurationSrvc;

    /** Feature configuration mapper. */
    private final FeatureConfigurationMapper featureConfigurationMapper;

    /** Websocket rate session service. */
    private final WebsocketRateSessionService rateSesSrvc;

    /** Ignite account service. */
    private final AccountDetailsService igniteAccountSrvc;

    /** Clock. */
    private final Clock clock;

    /**
     * @return Fetched users list.
     */
    @PostMapping(path = "/list", consumes = MediaType.APPLICATION_JSON_VALUE)
    public Collection<UserDetailsResponse> accounts() {
        // The last-access map is fetched once before mapping, so each account needs only a map
        // lookup rather than its own session query.
        Map<String, Long> accessed = sesSrvc.findAllLastAccessed();

        return CollectionUtils.mapToList(adminSrvc.findAll(), acc -> {
            // The lookup key is the username, not the account ID. An account with no entry in the
            // map gets a null last activity instead of causing an error.
            Long lastActivity = accessed.get(acc.getUsername());

            return mapper.toUserDetailsResponse(acc)
                .setLastActivity(lastActivity);
        });
    }

    /**
     * @param acc Current account.
     * @param params Toggle request.
     */
    @PostMapping(path = "/toggle", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Void> toggle(
        @AuthenticationPrincipal Account acc,
        @Valid @RequestBody ToggleRequest params
    ) {
        UUID accId = params.getId();
        boolean admin = params.isAdmin();

        // Only an attempt to clear the caller's own admin flag is rejected, so the caller cannot
        // remove their own admin access. Setting admin to true on oneself passes.
        if (accId.equals(acc.getId()) && !admin)
            throw new IllegalStateException(GmcMessageSource.message("err.prohibited-revoke-admin-rights"));

        // When RBAC is enabled, any toggle on an account attached to an OIDC provider is refused.
        // The check runs before adminSrvc.toggle, so a rejected request changes nothing.
        if (accCfg.isRbacEnabled() && igniteAccountSrvc.hasAttachedOidcProvider(accId)) {
            throw new IllegalStateException(
                GmcMessageSource.message("err.prohibited-account-change-because-oidc-rbac")
            );
        }

        adminSrvc.toggle(accId, admin);

        return ResponseEntity.ok().build();
    }

    /**
     * @param params User details.
     */
    @PutMapping(path = "/users")
    public ResponseEntity<Void> registerUser(@Valid @RequestBody SignUpRequest params) {
        adminSrvc.register(mapper.toAccount(params));

        return ResponseEntity.ok().build();
    }

    /**
     * @param accountId Account ID.
     */
    @DeleteMapping(path = "/users/{accountId}")
    public ResponseEntity<Void> delete(@PathVariable("accountId") UUID accountId) {
        adminSrvc.delete(accountId);

        return ResponseEntity.ok().build();
    }

    /**
     * @param acc Current account.
     * @param accountId Account ID.
     * @param params Account details.
     */
    @PatchMapping(path = "/users/{accountId}")
    public ResponseEntity<Void> updateUser(
        @AuthenticationPrincipal Account acc,
        @PathVariable("accountId") UUID accountId,
        @Valid @RequestBody UpdateUserRequest params
    ) {
        // Only an explicit false on the caller's own account is rejected. A null admin value does
        // not trigger this check.
        if (accountId.equals(acc.getId()) && params.getAdmin() == Boolean.FALSE)
            throw new IllegalStateException(GmcMessageSource.message("err.prohibited-revoke-admin-rights"));

        // F.isEmpty treats both null and an empty string as empty, so omitting the password always
        // passes. A non-empty password is refused only when user management is external.
        if (!F.isEmpty(params.getPassword()) && accCfg.isExternalUserManagement())
            throw new AccessDeniedException(GmcMessageSource.message("err.ldap-users-change-password-forbidden"));

        // Unlike in toggle, this OIDC/RBAC guard fires only when the request sets the lock or
        // admin field. Requests that change other fields still reach the service for OIDC-attached
        // accounts.
        if (accCfg.isRbacEnabled() && (params.getUserLocked() != null || params.getAdmin() != null) &&
            igniteAccountSrvc.hasAttachedOidcProvider(accountId)
        ) {
            throw new IllegalStateException(
                GmcMessageSource.message("err.prohibited-account-change-because-oidc-rbac")
            );
        }

        // This call is reached only after all three guards above have passed.
        adminSrvc.updateUser(accountId, params);

        return ResponseEntity.ok().build();
    }

    /**
     * @param file CSV file with list of users to be registered.
     */
    @PutMapping(path = "/users/bulk", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    public BatchAccountRegisterResponse registerUsers(@RequestParam(name = "file") MultipartFile file) {

        // The check compares only the declared content type, and it must equal "text/csv" exactly.
        // A value carrying parameters, such as "text/csv; charset=UTF-8", does not match and is
        // rejected.
        if (!hasCSVFormat(file))
            throw new IllegalArgumentException("Uploaded file have an unexpected format. Only CSV format is supported.");

        Collection<AccountRecord> records = mapper.toAccountRecordFromCsvFile(file);
        // register returns the records it could not store, and the registered count is derived by
        // subtraction. For example, 10 parsed records with 3 failures give a total of 10,
        // registered 7 and failed 3. Those 3 failed records are written back as CSV in failUsers.
        Collection<AccountRecord> failedRecords = adminSrvc.register(records);

        return new BatchAccountRegisterResponse()
            .setTotalNumberOfUsers(records.size())
            .setRegistered(records.size() - failedRecords.size())
            .setFailed(failedRecords.size())
            .setFailUsers(mapper.toAccountRecordToCsvFile(failedRecords));
    }

    /**
     * @param clusterId Cluster id.
     * @param body Feature configuration request.
     * @param acc Current account.
     */
    @PutMapping(path = "/clusters/{clusterId}")
    public void applyFeatureConfiguration(@PathVariable("clusterId") UUID clusterId,
        @RequestBody FeatureConfigurationRequest body, @AuthenticationPrincipal Account acc) {
        // The web DTO is mapped to service parameters first. The caller's account ID is then
        // passed along with the cluster ID to the service.
        WebFeatureConfigurationParams webFeatureConfigurationParams = featureConfigurationMapper.fromWebDto(body);

        featureConfigurationSrvc.apply(webFeatureConfigurationParams, clusterId, acc.getId());
    }

    /**
     * @param clusterId Cluster id which should be banned.
     * @param req Cluster ban request.
     */
    @PostMapping(path = "/ban/clusters/{clusterId}")
    public void banCluster(@PathVariable("clusterId") UUID clusterId,
        @RequestBody @Valid ClusterBanRequest req) {
        // The ban expiry is an absolute time in epoch milliseconds: the injected clock's current
        // time plus the requested period. For example, a clock reading of 1,000,000 and a period
        // of 60,000 give an expiry of 1,060,000.
        rateSesSrvc.setExpireBanTime(clusterId, clock.millis() + req.getBanPeriod(), req.getBanType());
    }

    /** Checks that the uploaded file has CSV content type. */
    private static boolean hasCSVFormat(MultipartFile file) {
        // The constant is the receiver of equals, so a null content type returns false instead of
        // throwing.
        return TEXT_CSV_VALUE.equals(file.getContentType());
    }
}
