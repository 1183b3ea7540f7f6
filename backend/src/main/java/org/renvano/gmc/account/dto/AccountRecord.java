package org.renvano.gmc.account.dto;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Account row of a bulk registration CSV file.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(toBuilder = true)
public class AccountRecord {
    /** E-mail. */
    @NotBlank
    @Email
    private String email;

    /** Password. */
    @NotBlank
    @ToString.Exclude
    private String pwd;

    /** First name. */
    private String firstName;

    /** Last name. */
    private String lastName;

    /** Company. */
    private String company;

    /** Country. */
    private String country;

    /** Why the registration failed. */
    private String failReason;
}
