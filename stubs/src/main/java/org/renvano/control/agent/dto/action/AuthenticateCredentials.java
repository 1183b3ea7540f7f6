/*
 * Replaces the control-center agent's action argument (org.renvano.control.agent.dto.action.AuthenticateCredentials,
 * agent DTO library, not served by any registry). Called members only.
 */
package org.renvano.control.agent.dto.action;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Argument of the agent action "SecurityActions.authenticate".
 */
@Data
@Accessors(chain = true)
public class AuthenticateCredentials {
    /** Security credentials of the cluster user. */
    private Object credentials;
}
