package org.renvano.gmc.web.model.query.scan;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.web.model.query.QueryCreateRequest;

/**
 * Query creation request.
 */
public class ScanQueryCreateRequest extends ScanQueryUpdateRequest implements QueryCreateRequest {
    /** Query id to use from client on create. */
    @NotNull
    private UUID id;

    /** {@inheritDoc} */
    @Override
    public UUID getId() {
        return id;
    }

    /**
     * @return Updated request.
     * @param id Query ID to use from client.
     */
    public ScanQueryCreateRequest setId(UUID id) {
        this.id = id;

        return this;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return S.toString(ScanQueryCreateRequest.class, this);
    }
}
