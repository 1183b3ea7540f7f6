package org.renvano.gmc.utils.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.services.ratelimiter.WebsocketRateSessionService;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.concurrent.ListenableFuture;

/**
 *  Execute {@link ClusterIdRunnable} in task executor pool.
 */
@SuppressWarnings("NullableProblems")
@RequiredArgsConstructor
public class ThreadPoolClusterIdRunnableExecutor extends ThreadPoolTaskExecutor {
    /** Session service from rate limiter feature. */
    private final WebsocketRateSessionService websocketRateSesSrvc;

    /**
     * Execute {@link ClusterIdRunnable} in task executor pool.
     *
     * @param task The {@link Runnable#run()} task to execute.
     * @return The task future, or a future completed with {@code null} if the cluster is banned.
     * @throws IllegalArgumentException if runnable is of the wrong class.
     */
    @Override
    public Future<?> submit(Runnable task) {
        if (!(task instanceof ClusterIdRunnable))
            throw new IllegalArgumentException(String.format("Class %s is not available for processing.", task.getClass().getName()));

        if (websocketRateSesSrvc.isBanned(((ClusterIdRunnable) task).getClusterId()))
            return CompletableFuture.completedFuture(null);

        execute(task);

        return ((ClusterIdRunnable) task).getFut();
    }

    /** @throws UnsupportedOperationException */
    @Override
    public <T> Future<T> submit(Callable<T> task) {
        throw new UnsupportedOperationException();
    }

    /** @throws UnsupportedOperationException */
    @Override
    public ListenableFuture<?> submitListenable(Runnable task) {
        throw new UnsupportedOperationException();
    }

    /** @throws UnsupportedOperationException */
    @Override
    public <T> ListenableFuture<T> submitListenable(Callable<T> task) {
        throw new UnsupportedOperationException();
    }
}
