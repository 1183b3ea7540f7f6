package org.renvano.gmc.dto.dr;

import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Сведения об подключении отправителей изменений на уровне кластера.
 */
@Data
@Accessors(chain = true)
public class DrSenderRemoteConnection {
    /** ID кластера. */
    private UUID clusterId;
    
    /**
     * ConsistentID ноды-отправителя.
     */
    private String senderHubNodeId;

    /**
     * Список данных о подключениях к каждому удаленному Центру Управления.
     */
    private List<RemoteConnection> connections;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(DrSenderRemoteConnection.class, this);
    }
}
