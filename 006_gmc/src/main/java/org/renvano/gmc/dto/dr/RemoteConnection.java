package org.renvano.gmc.dto.dr;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Данные об исходящем подключении к удаленному Центру Управления.
 */
@Data
@Accessors(chain = true)
public class RemoteConnection {
    /** Адрес подключения. */
    private List<String> receiverAddress;
    
    /** Ид удаленного кластера. */
    private byte remoteDcId;
    
    /** Состояние. */
    private boolean connected;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(RemoteConnection.class, this);
    }
}
