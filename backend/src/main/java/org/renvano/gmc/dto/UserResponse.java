package org.renvano.gmc.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class UserResponse extends User {
    /** Admin flag. */
    private boolean admin;

    /** Become user flag. */
    private boolean becomeUsed;

    /** Details. Industry. */
    private String industry;

    /** Details. Job title. */
    private String jobTitle;

    /** Flag indicating whether contact by e-mail is allowed. */
    private boolean permitEmailContact;

    /** Flag indicating whether contact by phone is allowed. */
    private boolean permitPhoneContact;

    /** OpenID Connect provider. */
    private String oidcProvider;

    /** Current IP of user session. */
    private String currentSessionIP;

    /**
     * Default constructor
     */
    public UserResponse() {
    }

    /**
     * Fills response from Account.
     */
    public UserResponse(Account acc) {
        super(acc);

        admin = acc.isAdmin();
        industry = acc.getIndustry();
        jobTitle = acc.getJobTitle();
        permitEmailContact = acc.isPermitEmailContact();
        permitPhoneContact = acc.isPermitPhoneContact();
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(UserResponse.class, this);
    }
}
