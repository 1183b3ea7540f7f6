/*
 * Turns exceptions thrown by controllers in the connector controller package into JSON Error
 * bodies with fixed HTTP statuses, one handler per exception type. Spring picks the handler whose
 * declared exception is closest in the type hierarchy, so the specific cluster and argument
 * handlers win over the Exception catch-all, which logs and answers 500. The order value places
 * this advice just ahead of any advice left at lowest precedence.
 */
package org.renvano.gmc.connector.ignite3.controller;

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
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@Slf4j
@Order(Ordered.LOWEST_PRECEDENCE - 1)
@RestControllerAdvice(basePackages = "org.renvano.gmc.connector.ignite3.controller")
public class ConnectorExceptionHandler {

    /**
     * Authentication failures give 401 with fixed text, and the exception's own message is not
     * sent back.
     */
    @ExceptionHandler(ClusterAuthenticationException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    @ResponseBody
    public Error notUnauthorizedException(ClusterAuthenticationException ex) {
        return new Error(null, "Not authorized.");
    }

    @ExceptionHandler(ClusterAlreadyAttachedException.class)
    @ResponseStatus(HttpStatus.CONFLICT)
    @ResponseBody
    public Error alreadyAttachedException(ClusterAlreadyAttachedException ex) {
        return new Error(null, "Cluster already attached.");
    }

    @ExceptionHandler(ClusterNotFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ResponseBody
    public Error missingConnectionException(ClusterNotFoundException ex) {
        return new Error(null, "Cluster not found.");
    }

    /**
     * Unreachable clusters share the 404 status with missing ones but keep a distinct message;
     * this overloads the previous handler's method name and is told apart by parameter type.
     */
    @ExceptionHandler(ClusterUnreachableException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ResponseBody
    public Error missingConnectionException(ClusterUnreachableException ex) {
        return new Error(null, "Cluster is not reachable.");
    }


    @ExceptionHandler(ClusterLicenseException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public Error incorrectLicense(ClusterLicenseException ex) {
        return new Error(null, "Can't get cluster license information.");
    }

    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public Error incorrectArgumentException(IllegalArgumentException ex) {
        // The message is returned as-is with no fallback text, unlike the catch-all below.
        return new Error(null, ex.getMessage());
    }

    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public Error handleAnyOtherException(Exception ex) {
        // Only this handler logs, and it logs with the full stack trace.
        log.error("Unexpected controller error occurred", ex);

        var message = ex.getMessage();

        // A null or blank message falls back to the class name, so a bare RuntimeException yields
        // "Unknown error occurred: java.lang.RuntimeException".
        return new Error(null, StringUtils.isNotBlank(message)
                ? message : "Unknown error occurred: " + ex.getClass().getName());
    }


}
