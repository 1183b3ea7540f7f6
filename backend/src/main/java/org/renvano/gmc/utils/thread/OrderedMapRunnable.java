package org.renvano.gmc.utils.thread;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import org.slf4j.MDC;

/**
 * Runnable with a context map (e.g. cluster ID and endpoint): the context is put into the logging MDC while the task
 * runs and is reported in the order given when the task fails.
 */
@Slf4j
@Getter
public class OrderedMapRunnable implements Runnable {
    /** Task context. */
    private final Map<String, Object> ctx;

    /** Task. */
    private final Runnable runnable;

    /**
     * @param ctx Task context.
     * @param runnable Task.
     */
    public OrderedMapRunnable(Map<String, ?> ctx, Runnable runnable) {
        this.ctx = new LinkedHashMap<>(ctx);
        this.runnable = runnable;
    }

    /** {@inheritDoc} */
    @Override public void run() {
        ctx.forEach((k, v) -> MDC.put(k, String.valueOf(v)));

        try {
            runnable.run();
        }
        catch (RuntimeException e) {
            log.warn("Failed to execute task " + ctx, e);

            throw e;
        }
        finally {
            ctx.keySet().forEach(MDC::remove);
        }
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return "OrderedMapRunnable " + ctx;
    }
}
