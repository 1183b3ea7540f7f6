package org.renvano.gmc.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Account as listed to an administrator.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class UserDetailsResponse extends UserResponse {
    /** Whether the account is locked. */
    private boolean locked;

    /** Whether the account is activated. */
    private boolean enabled;

    /** Time of the last activity of the user, {@code null} if unknown. */
    private Long lastActivity;

    /**
     * @param acc Account.
     */
    public UserDetailsResponse(Account acc) {
        super(acc);

        locked = acc.isLocked();
        enabled = acc.isEnabled();
    }
}
