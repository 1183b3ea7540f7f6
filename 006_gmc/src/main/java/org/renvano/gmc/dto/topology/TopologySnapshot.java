package org.renvano.gmc.dto.topology;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.ignite.internal.util.tostring.GridToStringInclude;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.utils.CollectionUtils;

/**
 * Снапшот топологии кластера.
 */
@Data
@Accessors(chain = true)
public class TopologySnapshot {
    /** Интервал подавления алерта об отсутствии Control Center Agent'a. */
    public static final long NO_AGENT_THROTTLE_INTERVAL = TimeUnit.DAYS.toMillis(30);

    /** Признак того, что на ноде включен Control Center Agent. */
    public static final String ATTR_CONTROL_CENTER_AGENT_PRESENT = "plugins.renvano.control.center.agent.present";

    /** Версия топологии. */
    private long topologyVersion;

    /** Идентификатор узла-координатора кластера. */
    private String coordinatorConsistentId;

    /** Список узлов. */
    @GridToStringInclude private Collection<Node> nodes = Collections.emptyList();

    /** Конструктор. */
    public TopologySnapshot() {
    }

    /**
     * Конструктор копирования.
     *
     * @param snap          - Исходный снепшот.
     * @param clusterOnline - Признак того, что кластер онлайн; иначе все узлы копии помечаются как офлайн.
     */
    public TopologySnapshot(TopologySnapshot snap, boolean clusterOnline) {
        this.topologyVersion = snap.topologyVersion;
        this.coordinatorConsistentId = snap.coordinatorConsistentId;
        this.nodes = CollectionUtils.mapToList(
            snap.nodes,
            clusterOnline ? Node::new : n -> new Node(n).setOnline(false)
        );
    }

    /**
     * Сравнивает переданную топологию с текущей по версии.
     *
     * @param other - Топология, с которой сравнивается текущая.
     * @return {@code true} если переданная топология {@code null} или текущая версия больше или равна версии
     *      переданной, иначе {@code false}.
     */
    public boolean isSameOrNewer(TopologySnapshot other) {
        return other == null || other.getTopologyVersion() <= topologyVersion;
    }

    /**
     * Проверяет присутствие хотя бы одной ноды без RenvaNo CC Agent.
     *
     * @return {@code true}, если есть хотя бы 1 нода без CC Agent, иначе {@code false}.
     */
    public boolean isMissedAgent() {
        return nodes.stream()
            .anyMatch(node -> !Boolean.TRUE.equals(node.getAttrs().get(ATTR_CONTROL_CENTER_AGENT_PRESENT)));
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(TopologySnapshot.class, this);
    }
}
