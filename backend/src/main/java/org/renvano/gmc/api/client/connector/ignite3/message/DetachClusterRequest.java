/*
 * Request message carrying a single connection UUID, with Lombok-generated accessors.
 */
package org.renvano.gmc.api.client.connector.ignite3.message;

import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DetachClusterRequest {
    private UUID connectionId;
}
