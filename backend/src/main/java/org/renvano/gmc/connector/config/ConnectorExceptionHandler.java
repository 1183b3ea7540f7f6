/*
 * Turns exceptions thrown by controllers under org.renvano.gmc.connector into HTTP responses
 * carrying an Error body with a null first argument and a message. Spring picks the handler whose
 * declared type is closest to the thrown exception, so the Exception handler runs only when none
 * of the specific ones match. The order value puts this advice just ahead of any advice left at
 * lowest precedence.
 */
package org.renvano.gmc.connector.config;

import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.CONFLICT;
import static org.springframework.http.HttpStatus.FORBIDDEN;
import static org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR;
import static org.springframework.http.HttpStatus.NOT_FOUND;
import static org.springframework.http.HttpStatus.UNAUTHORIZED;

import java.nio.file.AccessDeniedException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.renvano.gmc.api.client.connector.ignite3.exception.ClusterAlreadyAttachedException;
import org.renvano.gmc.api.client.connector.ignite3.exception.ClusterAuthenticationException;
import org.renvano.gmc.api.client.connector.ignite3.exception.ClusterLicenseException;
import org.renvano.gmc.api.client.connector.ignite3.exception.ClusterNotFoundException;
import org.renvano.gmc.api.client.connector.ignite3.exception.ClusterUnreachableException;
import org.renvano.gmc.api.client.connector.ignite3.message.Error;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Handle errors in controllers.
 */
@Order(Ordered.LOWEST_PRECEDENCE - 1)
@RestControllerAdvice(basePackages = "org.renvano.gmc.connector")
@Slf4j
public class ConnectorExceptionHandler {
    /**
     * Handle {@link ClusterAuthenticationException}. Return 401.
     *
     * @return Error message json.
     */
    @ExceptionHandler(ClusterAuthenticationException.class)
    @ResponseStatus(UNAUTHORIZED)
    @ResponseBody
    public Error notUnauthorizedException(ClusterAuthenticationException ignored) {
        // Fixed text, so the details of the authentication failure are not returned to the caller.
        return new Error(null, "Not authorized.");
    }

    /**
     * Handle {@link ClusterAlreadyAttachedException}. Return 409.
     *
     * @return Error message json.
     */
    @ExceptionHandler(ClusterAlreadyAttachedException.class)
    @ResponseStatus(CONFLICT)
    @ResponseBody
    public Error alreadyAttachedException(ClusterAlreadyAttachedException ignored) {
        // Attaching a cluster that is already attached is reported as a 409 conflict with fixed
        // text.
        return new Error(null, "Cluster already attached.");
    }

    /**
     * Handle {@link ClusterNotFoundException}. Return 404.
     *
     * @return Error message json.
     */
    @ExceptionHandler(ClusterNotFoundException.class)
    @ResponseStatus(NOT_FOUND)
    @ResponseBody
    public Error missingConnectionException(ClusterNotFoundException ignored) {
        return new Error(null, "Cluster not found.");
    }

    /**
     * Handle {@link ClusterUnreachableException}. Return 404.
     *
     * @return Error message json.
     */
    @ExceptionHandler(ClusterUnreachableException.class)
    @ResponseStatus(NOT_FOUND)
    @ResponseBody
    public Error missingConnectionException(ClusterUnreachableException ignored) {
        // An unreachable cluster gets the same 404 status as a missing one; only the message tells
        // the two apart.
        return new Error(null, "Cluster is not reachable.");
    }

    /**
     * Handle {@link ClusterLicenseException}. Return 400.
     *
     * @return Error message json.
     */
    @ExceptionHandler(ClusterLicenseException.class)
    @ResponseStatus(BAD_REQUEST)
    @ResponseBody
    public Error incorrectLicense(ClusterLicenseException ignored) {
        // License lookup failures become a 400 with fixed text instead of reaching the 500
        // handler.
        return new Error(null, "Can't get cluster license information.");
    }

    /**
     * Handle {@link IllegalArgumentException}. Return 400.
     *
     * @return Error message json.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseStatus(BAD_REQUEST)
    @ResponseBody
    public Error incorrectArgumentException(IllegalArgumentException ex) {
        // The exception's own message is returned unchanged, and it may be null.
        return new Error(null, ex.getMessage());
    }

    /**
     * Handle {@link AccessDeniedException}. Return 403.
     *
     * @return Error message json.
     */
    @ExceptionHandler(AccessDeniedException.class)
    @ResponseStatus(FORBIDDEN)
    @ResponseBody
    public Error incorrectArgumentException(AccessDeniedException ex) {
        // Handles java.nio.file.AccessDeniedException, as imported above, returning its message,
        // which may be null.
        return new Error(null, ex.getMessage());
    }

    /**
     * Handle exceptions during controller handling.
     *
     * @param ex Exception.
     * @return Error message json.
     */
    @ExceptionHandler(Exception.class)
    @ResponseStatus(INTERNAL_SERVER_ERROR)
    @ResponseBody
    public Error handleAnyOtherException(Exception ex) {
        // Only this catch-all handler logs, and it includes the full stack trace; the specific
        // handlers above log nothing.
        log.error("Unexpected controller error occurred", ex);
        final String message = ex.getMessage();
        // A blank or null message falls back to the class name. For example, a
        // NullPointerException without a message gives "Unknown error occurred:
        // java.lang.NullPointerException".
        return new Error(null, StringUtils.isNotBlank(message) ? message : "Unknown error occurred: " + ex.getClass().getName());
    }
}
