/*
 * Authenticates a caller whose principal carries an action request id. It parses the id as a UUID,
 * loads the request from the repository and accepts only a request in RUNNING status. It then
 * returns a pre-authenticated token for that id. Every failure surfaces as
 * BadCredentialsException.
 */
package org.renvano.gmc.web.security;

import java.util.Collections;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.dto.action.ActionRequest;
import org.renvano.gmc.dto.action.ActionStatus;
import org.renvano.gmc.repositories.action.ActionRequestRepository;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

/**
 * Authenticates requests of internal system services by the ID of a running action request
 * (header {@link InternalSecurityConfig#ACTION_REQUEST_AUTH_HEADER_NAME}).
 */
@RequiredArgsConstructor
public class ActionRequestAuthenticationService implements AuthenticationManager {
    /** Action requests repository. */
    private final ActionRequestRepository actionReqRepo;

    /** {@inheritDoc} */
    @Override public Authentication authenticate(Authentication auth) throws AuthenticationException {
        UUID reqId;

        try {
            // String.valueOf turns a null principal into "null", which also fails UUID parsing, so
            // a missing id ends in the catch below.
            reqId = UUID.fromString(String.valueOf(auth.getPrincipal()));
        }
        catch (IllegalArgumentException e) {
            throw new BadCredentialsException("Invalid action request ID: " + auth.getPrincipal(), e);
        }

        // An id that parses but has no stored request is rejected here.
        ActionRequest req = actionReqRepo.findById(reqId)
            .orElseThrow(() -> new BadCredentialsException("Action request not found: " + reqId));

        // Any status other than RUNNING is rejected, so an id authenticates only while its request
        // is running.
        if (req.getStatus() != ActionStatus.RUNNING)
            throw new BadCredentialsException("Action request is not running: " + reqId);

        // The principal becomes the parsed UUID rather than the raw string, the credentials pass
        // through, and the empty list grants no authorities.
        PreAuthenticatedAuthenticationToken res =
            new PreAuthenticatedAuthenticationToken(reqId, auth.getCredentials(), Collections.emptyList());

        // Copies the incoming token's details so they stay available after authentication.
        res.setDetails(auth.getDetails());

        return res;
    }
}
