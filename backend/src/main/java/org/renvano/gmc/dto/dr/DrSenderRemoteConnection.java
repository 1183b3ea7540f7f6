/*
 * Data holder pairing a cluster id and sender hub node id with that sender's remote connections,
 * with chained setters that return this.
 */
package org.renvano.gmc.dto.dr;

import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;

@Data
@Accessors(chain = true)
public class DrSenderRemoteConnection {
    private UUID clusterId;
    private String senderHubNodeId;
    private List<RemoteConnection> connections;

    @Override
    public String toString() {
        // Formats the fields through Ignite's S helper, so Lombok skips its own toString.
        return S.toString(DrSenderRemoteConnection.class, this);
    }
}
