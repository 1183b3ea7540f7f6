package org.renvano.gmc.dto.compute;

import java.io.Serializable;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.ignite.lang.IgniteUuid;

/**
 * Key of a task session watcher.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ComputeWatcherKey implements Serializable {
    /** */
    private static final long serialVersionUID = 0L;

    /** Cluster id. */
    private UUID clusterId;

    /** Task session id. */
    private IgniteUuid id;
}
