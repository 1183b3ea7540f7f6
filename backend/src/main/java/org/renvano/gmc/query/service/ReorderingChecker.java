package org.renvano.gmc.query.service;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.dto.action.TaskResponse;

/** Checks all jobs are done to handle reordering of messages. */
public class ReorderingChecker {
    /** Count of incomplete jobs. */
    private final AtomicInteger incomlpeteJobCnt = new AtomicInteger();

    /** Initialization flag. */
    private volatile boolean initialized = false;

    /** Holding task response. */
    private volatile TaskResponse holdingRes;

    /**
     * @return {@code true} if all jobs are completed, {@code false} otherwise.
     */
    public boolean allJobsCompleted() {
        return incomlpeteJobCnt.get() == 0;
    }

    /**
     * Hold task completion.
     */
    public void holdTaskCompletion(TaskResponse res) {
        holdingRes = res;
    }

    public void markJobAsCompleted() {
        incomlpeteJobCnt.decrementAndGet();
    }

    public TaskResponse holdTask() {
        return holdingRes;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void initialize(int cnt) {
        incomlpeteJobCnt.addAndGet(cnt);

        initialized = true;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(ReorderingChecker.class, this);
    }
}
