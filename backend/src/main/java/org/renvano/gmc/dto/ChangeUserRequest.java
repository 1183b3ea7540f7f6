package org.renvano.gmc.dto;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Changes of the own profile made by a user.
 */
@Data
@Accessors(chain = true)
public class ChangeUserRequest {
    /** E-mail. */
    @NotBlank
    @Email
    private String email;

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
    private boolean permitEmailContact;

    /** Whether contact by phone is allowed. */
    private boolean permitPhoneContact;
}
