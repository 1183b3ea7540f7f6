/*
 * Composite key of a task session, ordered by session id first and cluster id second. A null id or
 * cluster id makes comparison throw NullPointerException.
 */
package org.renvano.gmc.dto.compute;

import java.io.Serializable;
import java.util.Comparator;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.ignite.lang.IgniteUuid;

/**
 * Key of a task session.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskSessionKey implements Comparable<TaskSessionKey>, Serializable {
    /** */
    private static final long serialVersionUID = 0L;

    /** Comparator. */
    private static final Comparator<TaskSessionKey> COMPARATOR =
        Comparator.comparing(TaskSessionKey::getId).thenComparing(TaskSessionKey::getClusterId);

    /** Task session id. */
    private IgniteUuid id;

    /** Cluster id. */
    private UUID clusterId;

    /** {@inheritDoc} */
    @Override public int compareTo(TaskSessionKey o) {
        // Uses the static comparator; equal ids fall through to comparing cluster ids.
        return COMPARATOR.compare(this, o);
    }
}
