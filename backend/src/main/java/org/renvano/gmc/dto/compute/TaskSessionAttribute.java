package org.renvano.gmc.dto.compute;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.ignite.lang.IgniteUuid;

/**
 * Attribute of a task session.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskSessionAttribute {
    /** Task session id. */
    private IgniteUuid sessionId;

    /** Attribute name. */
    private String name;

    /** Version of the task state the attribute came with. */
    private long version;

    /** Attribute value. */
    private String value;

    /** Cluster id. */
    private UUID clusterId;
}
