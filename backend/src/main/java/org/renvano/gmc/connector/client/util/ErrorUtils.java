/*
 * Small static helpers for client-side error handling: a pre-failed future for a backend that
 * cannot be reached, detection of authentication failures anywhere in a cause chain, close helpers
 * that log failures instead of throwing, and WebClient status handlers that turn 400 and 403
 * responses into exceptions carrying the REST Problem detail.
 */
package org.renvano.gmc.connector.client.util;

import java.nio.file.AccessDeniedException;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.rest.client.model.Problem;
import org.apache.ignite3.internal.util.ExceptionUtils;
import org.apache.ignite3.lang.AsyncCursor;
import org.apache.ignite3.lang.ErrorGroups;
import org.apache.ignite3.lang.IgniteException;
import org.apache.ignite3.security.exception.InvalidCredentialsException;
import org.renvano.gmc.api.client.connector.ignite3.exception.ClusterAuthenticationException;
import org.jetbrains.annotations.Nullable;
import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Slf4j
public class ErrorUtils {

    /**
     * Builds a new future per call, already completed with IllegalStateException, so async methods
     * can return the failure instead of throwing synchronously.
     */
    public static <R> CompletableFuture<R> errorConnectionFuture() {
        var fut = new CompletableFuture<R>();
        fut.completeExceptionally(new IllegalStateException("Failed to connect to the Control Center backend. Please check connector connection settings"));
        return fut;
    }

    public static boolean isAuthException(Throwable e) {
        // Checks for either credentials exception type through ExceptionUtils.isOrCausedBy; if
        // neither matches, the Ignite authentication error group name is searched for in the cause
        // chain.
        if (ExceptionUtils.isOrCausedBy(InvalidCredentialsException.class, e) || ExceptionUtils.isOrCausedBy(ClusterAuthenticationException.class, e)) {
            return true;
        }
        else {
            return hasGroup(ErrorGroups.Authentication.AUTHENTICATION_ERR_GROUP.name(), e);
        }
    }

    /**
     * Recurses through getCause() until null. Example: a RuntimeException wrapping an
     * IgniteException of the searched group fails the first check, then matches on its cause and
     * returns true. groupName must be non-null because equals is called on it.
     */
    public static boolean hasGroup(String groupName, @Nullable Throwable ex) {
        if (ex == null) {
            return false;
        }

        if (ex instanceof IgniteException && groupName.equals(((IgniteException) ex).groupName())) {
            return true;
        }

        return hasGroup(groupName, ex.getCause());
    }

    public static void closeQuietly(AutoCloseable closeable, String failMessage) {
        try {
            closeable.close();
        } catch (Exception e) {
            // Catches Exception only, so Errors raised by close() still propagate.
            log.warn(failMessage, e);
        }
    }

    public static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            log.warn("Failed to close resource", e);
        }
    }

    public static void closeQuietly(AsyncCursor<?> asyncCursor) {
        try {
            // Only exceptions thrown synchronously by closeAsync are caught; a failure of the
            // returned future is not observed here.
            asyncCursor.closeAsync();
        } catch (Exception e) {
            log.warn("Failed to close async cursor", e);
        }
    }

    public static Function<ClientResponse, Mono<? extends Throwable>> handleErrorWithProblem(Function<String, ? extends Throwable> throwableType) {
        // Maps the body's Problem detail to the error; an empty body falls to switchIfEmpty, which
        // passes the status text instead, e.g. "400 BAD_REQUEST".
        return res -> res.bodyToMono(Problem.class).<Throwable>flatMap((Problem problem) -> {
            return Mono.error(throwableType.apply(problem.getDetail()));
        }).switchIfEmpty(Mono.error(() -> throwableType.apply(res.statusCode().toString())));
    }

    public static WebClient.ResponseSpec withDefaultErrorHandler(WebClient.ResponseSpec spec) {
        // 400 becomes IllegalArgumentException and 403 becomes
        // java.nio.file.AccessDeniedException; other statuses keep WebClient's default handling.
        return spec.onStatus(HttpStatus.BAD_REQUEST::equals, handleErrorWithProblem(IllegalArgumentException::new))
                .onStatus(HttpStatus.FORBIDDEN::equals, handleErrorWithProblem(AccessDeniedException::new));
    }
}
