/*
 * Immutable record of a stored resource (id, file name, account, creation time, size and type),
 * exposed through Lombok-generated getters.
 */
package org.renvano.gmc.dto.resource;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import org.apache.ignite.internal.util.typedef.internal.S;

import static lombok.AccessLevel.PRIVATE;

@FieldDefaults(level = PRIVATE, makeFinal = true)
@AllArgsConstructor
@Getter
public class ResourceMetadata {
    /**
     * The generated constructor takes its arguments in this field order.
     */
    String id;

    String fileName;

    UUID accountId;

    long createdAt;

    long size;

    String type;

    @Override
    public String toString() {
        return S.toString(ResourceMetadata.class, this);
    }
}
