package org.renvano.gmc.dto;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.ignite.internal.util.tostring.GridToStringExclude;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * User account: stored in the account cache and used as the Spring Security principal.
 */
@Data
@Accessors(chain = true)
public class Account implements UserDetails {
    /** Authority of every account. */
    public static final String ROLE_USER = "ROLE_USER";

    /** Authority of an administrator account. */
    public static final String ROLE_ADMIN = "ROLE_ADMIN";

    /** Account id. */
    private UUID id = UUID.randomUUID();

    /** E-mail, also the user name. */
    private String email;

    /** Encoded password. */
    @JsonIgnore
    @GridToStringExclude
    private String password;

    /** First name. */
    private String firstName;

    /** Last name. */
    private String lastName;

    /** Phone. */
    private String phone;

    /** Country. */
    private String country;

    /** Company. */
    private String company;

    /** Details. Industry. */
    private String industry;

    /** Details. Job title. */
    private String jobTitle;

    /** Flag indicating whether contact by e-mail is allowed. */
    private boolean permitEmailContact;

    /** Flag indicating whether contact by phone is allowed. */
    private boolean permitPhoneContact;

    /** Admin flag. */
    private boolean admin;

    /** Locked flag. */
    private boolean locked;

    /** Creation time in milliseconds. */
    private long createdAt;

    /** Whether the account is activated. */
    private boolean enabled = true;

    /** Activation token, {@code null} when the account is activated. */
    @GridToStringExclude
    private String activationTok;

    /** Time when the activation token was sent. */
    private LocalDateTime activationSentAt;

    /** Reset password token. */
    @GridToStringExclude
    private String resetPasswordToken;

    /** Number of failed login attempts in a row. */
    private int failedLoginAttempts;

    /** Time of the last failed login in milliseconds. */
    private long lastFailedLogin;

    /**
     * @return Id of the account's personal team (it has the account's id).
     */
    public UUID getPersonalTeamId() {
        return id;
    }

    /**
     * Generates a new activation token and remembers when it was sent.
     *
     * @return {@code this} for chaining.
     */
    public Account resetActivationToken() {
        enabled = false;
        activationTok = UUID.randomUUID().toString();
        activationSentAt = LocalDateTime.now();

        return this;
    }

    /**
     * Activates the account.
     *
     * @return {@code this} for chaining.
     */
    public Account activate() {
        enabled = true;
        activationTok = null;
        activationSentAt = null;

        return this;
    }

    /** {@inheritDoc} */
    @Override public Collection<? extends GrantedAuthority> getAuthorities() {
        List<GrantedAuthority> res = new ArrayList<>(2);

        res.add(new SimpleGrantedAuthority(ROLE_USER));

        if (admin)
            res.add(new SimpleGrantedAuthority(ROLE_ADMIN));

        return res;
    }

    /** {@inheritDoc} */
    @Override public String getUsername() {
        return email;
    }

    /** {@inheritDoc} */
    @Override public boolean isAccountNonExpired() {
        return true;
    }

    /** {@inheritDoc} */
    @Override public boolean isAccountNonLocked() {
        return !locked;
    }

    /** {@inheritDoc} */
    @Override public boolean isCredentialsNonExpired() {
        return true;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(Account.class, this);
    }
}
