/*
 * Holds one account's workspace: its id, the owning account id and a JSON model kept as plain
 * text. Every setter returns this, so fields can be set in one chained expression. key() pairs the
 * current id and account id into a WorkspaceKey, so both should be set before it is called.
 */
package org.renvano.gmc.dto.workspace;

import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Account's workspace DTO
 */
public class Workspace {
    private UUID id;

    private UUID accountId;

    private String jsonMdl;

    public UUID getId() {
        return id;
    }

    public Workspace setId(UUID id) {
        this.id = id;

        return this;
    }

    public UUID getAccountId() {
        return accountId;
    }

    public Workspace setAccountId(UUID accountId) {
        this.accountId = accountId;

        return this;
    }

    public String getJsonMdl() {
        return jsonMdl;
    }

    public Workspace setJsonMdl(String jsonMdl) {
        this.jsonMdl = jsonMdl;

        return this;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(Workspace.class, this);
    }

    /**
     * @return workspaces's key with unchanged fields
     */
    public WorkspaceKey key() {
        // The key takes the values held right now, so a later setId or setAccountId does not
        // change a key already built.
        return new WorkspaceKey(id, accountId);
    }
}
