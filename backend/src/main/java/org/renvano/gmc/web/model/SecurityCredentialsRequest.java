package org.renvano.gmc.web.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Credentials for a secured cluster: login and password, or an OIDC access token in the user object.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SecurityCredentialsRequest {
    /** Login. */
    private String login;

    /** Password. */
    @ToString.Exclude
    private String password;

    /** Security user object (e.g. token type and access token). */
    @ToString.Exclude
    private Object userObject;

    /** Whether the OIDC access token of the session is used. */
    private boolean useAccessToken;

    /**
     * @return Login as string.
     */
    @JsonIgnore
    public String loginAsString() {
        return login;
    }

    /**
     * @return Password as string.
     */
    @JsonIgnore
    public String passwordAsString() {
        return password;
    }
}
