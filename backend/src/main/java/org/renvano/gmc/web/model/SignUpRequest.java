package org.renvano.gmc.web.model;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import lombok.Data;
import lombok.ToString;

/**
 * Registration of a user (by an administrator).
 */
@Data
public class SignUpRequest {
    /** E-mail. */
    @NotBlank
    @Email
    private String email;

    /** Password. */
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
    private boolean permitEmailContact;

    /** Whether contact by phone is allowed. */
    private boolean permitPhoneContact;
}
