package org.renvano.gmc.dto.workspace;

import java.io.Serializable;
import java.util.Comparator;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Key of a workspace or a workspace group of an account.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WorkspaceKey implements Comparable<WorkspaceKey>, Serializable {
    /** */
    private static final long serialVersionUID = 0L;

    /** Comparator (keys are sorted to lock them in the same order). */
    private static final Comparator<WorkspaceKey> COMPARATOR =
        Comparator.comparing(WorkspaceKey::getId).thenComparing(WorkspaceKey::getAccountId);

    /** Workspace (group) id. */
    private UUID id;

    /** Account id. */
    private UUID accountId;

    /** {@inheritDoc} */
    @Override public int compareTo(WorkspaceKey o) {
        return COMPARATOR.compare(this, o);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(WorkspaceKey.class, this);
    }
}
