package org.renvano.gmc.dto;

import jakarta.validation.constraints.Email;
import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Changes of an account made by an administrator; {@code null} fields stay unchanged.
 */
@Data
@Accessors(chain = true)
public class UpdateUserRequest {
    /** E-mail. */
    @Email
    private String email;

    /** New password. */
    @ToString.Exclude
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

    /** Industry. */
    private String industry;

    /** Job title. */
    private String jobTitle;

    /** Whether contact by e-mail is allowed. */
    private Boolean permitEmailContact;

    /** Whether contact by phone is allowed. */
    private Boolean permitPhoneContact;

    /** Admin flag. */
    private Boolean admin;

    /** Locked flag. */
    private Boolean userLocked;
}
