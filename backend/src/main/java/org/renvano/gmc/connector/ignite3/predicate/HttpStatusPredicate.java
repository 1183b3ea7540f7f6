/*
 * Builds a predicate that is true only for a WebClientResponseException whose status code is the
 * given HttpStatus; any other throwable, or null, gives false.
 */
package org.renvano.gmc.connector.ignite3.predicate;

import java.util.function.Predicate;

import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.client.WebClientResponseException;

public class HttpStatusPredicate {
    public static Predicate<? super Throwable> expectStatus(HttpStatus httpStatus) {
        return t -> t instanceof final WebClientResponseException webClientException
                && webClientException.getStatusCode() == httpStatus;
    }
}
