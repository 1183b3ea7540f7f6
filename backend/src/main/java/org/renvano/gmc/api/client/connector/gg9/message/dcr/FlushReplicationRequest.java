/*
 * Holds one flush point, a primitive long that defaults to zero, with chainable Lombok accessors.
 */
package org.renvano.gmc.api.client.connector.gg9.message.dcr;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Data
@Accessors(chain = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class FlushReplicationRequest {
    long flushPoint;
}
