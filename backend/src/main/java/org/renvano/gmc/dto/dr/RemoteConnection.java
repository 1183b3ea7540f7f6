/*
 * One remote link of a sender hub: its receiver addresses, the remote data center id as a byte,
 * and whether it is connected.
 */
package org.renvano.gmc.dto.dr;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;

@Data
@Accessors(chain = true)
public class RemoteConnection {
    private List<String> receiverAddress;
    private byte remoteDcId;
    private boolean connected;

    @Override
    public String toString() {
        return S.toString(RemoteConnection.class, this);
    }
}
