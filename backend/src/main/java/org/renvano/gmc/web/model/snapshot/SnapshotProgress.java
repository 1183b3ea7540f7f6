/*
 * Holds one progress value and a finish time; this is the value type stored per UUID in the
 * progress map of SnapshotOperation.
 */
package org.renvano.gmc.web.model.snapshot;

import org.apache.ignite.internal.util.typedef.internal.S;

public class SnapshotProgress {
    private double operationProgress;

    private long finishTime;

    public double getOperationProgress() {
        return operationProgress;
    }

    /**
     * These hand-written setters return this, matching the Lombok chained accessors used
     * elsewhere; fields never set read 0.0 and 0.
     */
    public SnapshotProgress setOperationProgress(double operationProgress) {
        this.operationProgress = operationProgress;

        return this;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public SnapshotProgress setFinishTime(long finishTime) {
        this.finishTime = finishTime;

        return this;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(SnapshotProgress.class, this);
    }
}
