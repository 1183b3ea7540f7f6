package org.renvano.gmc.exception;

import java.util.UUID;

/**
 * The cluster already has another owner.
 */
public class ClusterOwnerAlreadyExistsException extends RuntimeException {
    /** Current owner ID. */
    private final UUID ownerId;

    /**
     * @param ownerId Current owner ID.
     */
    public ClusterOwnerAlreadyExistsException(UUID ownerId) {
        super("Cluster owner already exists: " + ownerId);
        this.ownerId = ownerId;
    }

    /**
     * @return Current owner ID.
     */
    public UUID getOwnerId() {
        return ownerId;
    }
}
