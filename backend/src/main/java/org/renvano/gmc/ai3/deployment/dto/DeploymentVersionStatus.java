package org.renvano.gmc.ai3.deployment.dto;

/**
 * Status of a deployment unit version: the cluster's deployment statuses plus the local draft.
 */
public enum DeploymentVersionStatus {
    /** Draft version, not deployed yet. */
    DRAFT,

    /** Uploading to the cluster. */
    UPLOADING,

    /** Deployed. */
    DEPLOYED,

    /** Obsolete. */
    OBSOLETE,

    /** Being removed. */
    REMOVING
}
