/*
 * Composite key of a task session attribute whose ordering sorts first by session id, then by
 * attribute name, then by cluster id. Comparator.comparing uses natural ordering with no null
 * handling, so comparing keys that have a null field throws NullPointerException.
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
 * Key of a task session attribute.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskSessionAttributeKey implements Comparable<TaskSessionAttributeKey>, Serializable {
    /** */
    private static final long serialVersionUID = 0L;

    /** Comparator. */
    private static final Comparator<TaskSessionAttributeKey> COMPARATOR =
        Comparator.comparing(TaskSessionAttributeKey::getSessionId)
            .thenComparing(TaskSessionAttributeKey::getName)
            .thenComparing(TaskSessionAttributeKey::getClusterId);

    /** Task session id. */
    private IgniteUuid sessionId;

    /** Attribute name. */
    private String name;

    /** Cluster id. */
    private UUID clusterId;

    /** {@inheritDoc} */
    @Override public int compareTo(TaskSessionAttributeKey o) {
        // Delegates to the shared static comparator, so ordering matches the three equality
        // fields.
        return COMPARATOR.compare(this, o);
    }
}
