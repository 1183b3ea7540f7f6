package org.renvano.gmc.dto.team;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Set;

import org.apache.ignite.internal.util.tostring.GridToStringInclude;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.dto.Account;

/**
 * REST response with team member details.
 *
 * @see TeamMember
 * @see Authority
 */
public class TeamMemberResponse {
    /** Email of Account. */
    private final String email;

    /** First name of Account (may be {@code null}). */
    private final String firstName;

    /** Last name of Account (may be {@code null}). */
    private final String lastName;

    /**
     * Authorities of Account in team.
     *
     * @see Authority
     */
    @GridToStringInclude
    private final Set<Authority> authorities;

    /** {@code True} if this team member is current user, {@code false} otherwise. */
    private final boolean isMe;

    /**
     * Timestamp of last team activity of Account.
     */
    private final Long lastActivity;

    /**
     * Creates instance of TeamMemberResponse.
     */
    @JsonCreator
    public TeamMemberResponse(
        @JsonProperty("email") String email,
        @JsonProperty("firstName") String firstName,
        @JsonProperty("lastName") String lastName,
        @JsonProperty("authorities") Set<Authority> authorities,
        @JsonProperty("isMe") boolean isMe,
        @JsonProperty("lastActivity") Long lastActivity
    ) {
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.authorities = authorities;
        this.isMe = isMe;
        this.lastActivity = lastActivity;
    }

    /**
     * Creates instance of TeamMemberResponse.
     */
    public TeamMemberResponse(
        Account acc,
        Set<Authority> authorities,
        boolean isMe,
        Long lastActivity
    ) {
        this(acc.getEmail(), acc.getFirstName(), acc.getLastName(), authorities, isMe, lastActivity);
    }

    /**
     * Returns email of Account.
     */
    public String getEmail() {
        return email;
    }

    /**
     * Returns first name of Account (may be {@code null}).
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Returns last name of Account (may be {@code null}).
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * Authorities of Account in team.
     *
     * @see Authority
     */
    public Set<Authority> getAuthorities() {
        return authorities;
    }

    /** {@code True} if this team member is current user, {@code false} otherwise. */
    public boolean getIsMe() {
        return isMe;
    }

    /**
     * {@return Timestamp of last team activity of Account.}
     */
    public Long getLastActivity() {
        return lastActivity;
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TeamMemberResponse)) {
            return false;
        }
        TeamMemberResponse res = (TeamMemberResponse) o;
        return email.equals(res.email) &&
            Objects.equals(firstName, res.firstName) &&
            Objects.equals(lastName, res.lastName) &&
            authorities.equals(res.authorities) &&
            isMe == res.isMe &&
            Objects.equals(lastActivity, res.lastActivity);
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        return Objects.hash(email, firstName, lastName, authorities, isMe, lastActivity);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(TeamMemberResponse.class, this);
    }
}
