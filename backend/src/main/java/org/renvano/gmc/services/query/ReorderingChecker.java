package org.renvano.gmc.services.query;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.dto.action.ActionStatus;
import org.renvano.gmc.dto.action.TaskResponse;

/**
 * Tracks way to check that batch of export script request have been processed.
 */
public class ReorderingChecker {
    private final AtomicInteger incomlpeteJobCnt = new AtomicInteger();

    private volatile boolean initialized = false;

    private volatile TaskResponse holdingRes;

    /** @return {@code true} if all jobs competed, otherwise {@code false}. */
    public boolean allJobsCompleted() {
        return incomlpeteJobCnt.get() == 0;
    }

    /** Holding completion of {@code res} task. */
    public void holdTaskCompletion(TaskResponse res) {
        assert res.getStatus() == ActionStatus.COMPLETED;

        holdingRes = res;
    }

    /** Marks Job as completed. */
    public void markJobAsCompleted() {
        incomlpeteJobCnt.decrementAndGet();
    }

    /** @return holding task was completed, otherwise {@code null}. */
    public TaskResponse holdTask() {
        return holdingRes;
    }

    /** @return {@code true} if checker initialized, otherwise {@code false}. */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Performs initialization of the incomplete job count.
     *
     * @param cnt - Jobs count.
     */
    public void initialize(int cnt) {
        incomlpeteJobCnt.addAndGet(cnt);

        initialized = true;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(ReorderingChecker.class, this);
    }
}
