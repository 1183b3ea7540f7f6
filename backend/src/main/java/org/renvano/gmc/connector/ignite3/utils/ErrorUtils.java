/*
 * Static helpers for the connector's error handling: building an already-failed future for a lost
 * backend connection, classifying a throwable as an authentication failure, closing resources
 * while logging close failures instead of rethrowing them, and turning a bad-request REST response
 * into an exception that carries the problem detail.
 */
package org.renvano.gmc.connector.ignite3.utils;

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
import org.springframework.web.reactive.function.client.ClientResponse;

import reactor.core.publisher.Mono;

@Slf4j
public class ErrorUtils {
    /**
     * Generic in R, so this pre-failed future can stand in wherever a typed result future is
     * expected; anything chained on it sees the IllegalStateException at once.
     */
    public static <R> CompletableFuture<R> errorConnectionFuture() {
        CompletableFuture<R> fut = new CompletableFuture<>();

        fut.completeExceptionally(new IllegalStateException("Failed to connect to the Control Center backend. Please check connector connection settings"));

        return fut;
    }

    /**
     * @param e Exception.
     * @return {@code true} is authentication exception.
     */
    public static boolean isAuthException(Throwable e) {
        // Returns true if any of three checks holds: the throwable is or is caused by either
        // credentials exception type, or its cause chain holds an IgniteException in the
        // authentication error group.
        return ExceptionUtils.isOrCausedBy(InvalidCredentialsException.class, e)
                || ExceptionUtils.isOrCausedBy(ClusterAuthenticationException.class, e)
                || hasGroup(ErrorGroups.Authentication.AUTHENTICATION_ERR_GROUP.name(), e);
    }

    /** Checks whether the exception or any of its causes is an {@link IgniteException} of the given error group. */
    public static boolean hasGroup(String groupName, @Nullable Throwable ex) {
        if (ex == null)
            return false;

        // Both the type and the group name must match; an IgniteException from another group falls
        // through to its cause.
        if ((ex instanceof IgniteException) && groupName.equals(((IgniteException)ex).groupName()))
            return true;

        // The recursion follows getCause until it returns null, so the deepest cause is checked
        // last.
        return hasGroup(groupName, ex.getCause());
    }

    /**
     * @param closeable Close object.
     * @param failMessage {@link AutoCloseable#close} fail notification.
     */
    public static void closeQuietly(AutoCloseable closeable, String failMessage) {
        try {
            closeable.close();
        }
        catch (Exception e) {
            log.warn(failMessage, e);
        }
    }

    /**
     * @param closeable Close object.
     */
    public static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        }
        catch (Exception e) {
            log.warn("Failed to close resource", e);
        }
    }

    public static void closeQuietly(AsyncCursor<?> asyncCursor) {
        try {
            // Only an exception thrown synchronously by closeAsync is caught and logged; the
            // returned future is not waited on.
            asyncCursor.closeAsync();
        }
        catch (Exception e) {
            log.warn("Failed to close async cursor", e);
        }
    }

    /**
     * @return Function mapping a bad request response to an error with the problem details.
     */
    public static Function<ClientResponse, Mono<? extends Throwable>> handleBadRequestError() {
        // If the body is empty, bodyToMono emits nothing and the flatMap never runs, so the
        // returned Mono is empty rather than an error.
        return res -> res.bodyToMono(Problem.class)
                .flatMap(problem -> Mono.error(new IllegalArgumentException(problem.getDetail())));
    }
}
