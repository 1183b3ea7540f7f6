package org.renvano.gmc.utils;

import java.util.function.Consumer;

/**
 * Exception helpers.
 */
public final class ExceptionUtils {
    /** */
    private ExceptionUtils() {
        // No-op.
    }

    /**
     * Action that may throw.
     */
    @FunctionalInterface
    public interface UnsafeRunnable {
        /**
         * Runs the action.
         *
         * @throws Exception If failed.
         */
        void run() throws Exception;
    }

    /**
     * Runs the action and passes any failure to the handler instead of throwing it.
     *
     * @param act Action.
     * @param errHnd Failure handler.
     */
    public static void doSafe(UnsafeRunnable act, Consumer<Throwable> errHnd) {
        try {
            act.run();
        }
        catch (Exception e) {
            errHnd.accept(e);
        }
    }

    /**
     * @param e Error.
     * @return Message of the deepest cause that has one, else the error's class name.
     */
    public static String errorMessage(Throwable e) {
        String msg = null;

        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t.getMessage() != null && !t.getMessage().isBlank())
                msg = t.getMessage();
        }

        return msg != null ? msg : e.getClass().getSimpleName();
    }
}
