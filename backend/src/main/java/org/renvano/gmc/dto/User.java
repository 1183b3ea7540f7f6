package org.renvano.gmc.dto;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Public data of a user.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class User {
    /** Account id. */
    private UUID id;

    /** E-mail. */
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

    /**
     * Fills user data from the account.
     *
     * @param acc Account.
     */
    public User(Account acc) {
        id = acc.getId();
        email = acc.getEmail();
        firstName = acc.getFirstName();
        lastName = acc.getLastName();
        phone = acc.getPhone();
        country = acc.getCountry();
        company = acc.getCompany();
    }
}
