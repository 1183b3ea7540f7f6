package org.renvano.gmc.dto.workspace;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Workspace template for storing in account's schema.
 */
@Value
@NonFinal
@Builder(toBuilder = true)
public class WorkspaceTemplate {
    /** Id. */
    UUID id;

    /** Account ID.*/
    UUID accountId;

    /** Name.*/
    String name;

    /** Flag is template predefined. */
    boolean predefined;

    /** Description. */
    String help;

    /** Json representation. */
    String jsonModel;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(WorkspaceTemplate.class, this);
    }
}
