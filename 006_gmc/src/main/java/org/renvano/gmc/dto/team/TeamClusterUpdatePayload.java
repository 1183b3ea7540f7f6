package org.renvano.gmc.dto.team;

import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.AttachedClusterId;

/**
 * Полезная нагрузка о кластере, прикрепленном к команде.
 */
public class TeamClusterUpdatePayload extends AttachedClusterId {
    /** Инициатор изменения. */
    private final Account initiator;

    /**
     * Конструктор.
     *
     * @param clusterId    - ID кластера, прикрепленного к команде.
     * @param teamId       - ID команды.
     * @param initiator    - Пользователь, инициировавший изменение.
     */
    public TeamClusterUpdatePayload(UUID clusterId, UUID teamId, Account initiator) {
        super(clusterId, teamId);
        this.initiator = initiator;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(TeamClusterUpdatePayload.class, this);
    }

    /** @return Пользователь, инициировавший изменение. */
    public Account getInitiator() {
        return initiator;
    }
}
