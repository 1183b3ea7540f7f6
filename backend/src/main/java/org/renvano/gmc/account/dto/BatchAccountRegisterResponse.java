package org.renvano.gmc.account.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Result of a bulk registration.
 */
@Data
@Accessors(chain = true)
public class BatchAccountRegisterResponse {
    /** Number of users in the file. */
    private int totalNumberOfUsers;

    /** Number of registered users. */
    private int registered;

    /** Number of users that failed. */
    private int failed;

    /** CSV text with the users that failed and why. */
    private String failUsers;
}
