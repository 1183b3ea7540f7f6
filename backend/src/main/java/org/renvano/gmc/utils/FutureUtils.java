/*
 * Blocks on each future in turn, in the collection's iteration order.
 */
package org.renvano.gmc.utils;

import java.util.Collection;
import java.util.concurrent.Future;

import org.apache.ignite.IgniteCheckedException;
import org.apache.ignite.internal.util.typedef.internal.U;

public class FutureUtils {
    /**
     * @param futs Futures.
     */
    public static void awaitAll(Collection<Future<?>> futs) throws IgniteCheckedException {
        // The first failure stops the loop; later futures go unawaited.
        for (Future<?> fut : futs)
            U.get(fut);
    }
}
