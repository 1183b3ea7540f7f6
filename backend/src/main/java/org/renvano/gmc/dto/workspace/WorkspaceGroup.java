/*
 * Holds a named group of workspace ids owned by one account, with setters that return this for
 * chaining. The ids sit in a LinkedHashSet, which keeps insertion order and drops duplicates.
 * key() builds a WorkspaceKey from the group's own id and account id, the same key type Workspace
 * produces.
 */
package org.renvano.gmc.dto.workspace;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Account's workspace group DTO
 */

public class WorkspaceGroup {
    /** Id. */
    private UUID id;

    /** Account ID. */
    private UUID accountId;

    /** Name. */
    private String name;

    /** List of Workspace IDs. */
    private LinkedHashSet<UUID> workspaceIds = new LinkedHashSet<>();

    public UUID getId() {
        return id;
    }

    public WorkspaceGroup setId(UUID id) {
        this.id = id;

        return this;
    }

    public UUID getAccountId() {
        return accountId;
    }

    public WorkspaceGroup setAccountId(UUID accountId) {
        this.accountId = accountId;

        return this;
    }

    public String getName() {
        return name;
    }

    public WorkspaceGroup setName(String name) {
        this.name = name;

        return this;
    }

    /**
     * Returns the stored set itself, so a caller that adds or removes ids changes this group.
     */
    public Set<UUID> getWorkspaceIds() {
        return workspaceIds;
    }

    /**
     * Stores the given set as it is, so passing null replaces the empty default and
     * getWorkspaceIds then returns null.
     */
    public WorkspaceGroup setWorkspaceIds(LinkedHashSet<UUID> workspaceIds) {
        this.workspaceIds = workspaceIds;

        return this;
    }

    /**
     * @return workspace group's key with unchanged fields
     */
    public WorkspaceKey key() {
        return new WorkspaceKey(this.id, this.accountId);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(WorkspaceGroup.class, this);
    }
}
