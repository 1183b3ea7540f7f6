package org.renvano.gmc.dto.topology;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * DTO for cluster node.
 */
public class Node {
    /** Node ID. */
    private UUID nid;

    /** Consistent ID. */
    private String consistentId;

    /** Order. */
    private long order;

    /** Client. */
    private boolean client;

    /** Attributes. */
    private Map<String, Object> attrs = Collections.emptyMap();

    /** Baseline node. */
    private boolean baselineNode;

    /** Online. */
    private boolean online;

    /** CPU cores. */
    private int cpus;

    /** Host names. */
    private Collection<String> hostNames;

    /**
     * Default constructor.
     */
    public Node() {
    }

    /**
     * Copy constructor.
     *
     * @param node Node.
     */
    public Node(Node node) {
        this.nid = node.nid;
        this.consistentId = node.consistentId;
        this.order = node.order;
        this.client = node.client;
        this.attrs = new HashMap<>(node.attrs);
        this.baselineNode = node.baselineNode;
        this.online = node.online;
        this.cpus = node.cpus;
        this.hostNames = node.hostNames;
    }

    /**
     * @return Node id.
     */
    public UUID getNodeId() {
        return nid;
    }

    /**
     * @param nid Node id.
     * @return this.
     */
    public Node setNodeId(UUID nid) {
        this.nid = nid;

        return this;
    }

    /**
     * @return Consistent id.
     */
    public String getConsistentId() {
        return consistentId;
    }

    /**
     * @param consistentId Consistent id.
     * @return this.
     */
    public Node setConsistentId(String consistentId) {
        this.consistentId = consistentId;

        return this;
    }

    /**
     * @return Order.
     */
    public long getOrder() {
        return order;
    }

    /**
     * @param order Order.
     * @return this.
     */
    public Node setOrder(long order) {
        this.order = order;

        return this;
    }

    /**
     * @return Client.
     */
    public boolean isClient() {
        return client;
    }

    /**
     * @param client Client.
     * @return this.
     */
    public Node setClient(boolean client) {
        this.client = client;

        return this;
    }

    /**
     * @return Attributes.
     */
    public Map<String, Object> getAttributes() {
        return attrs;
    }

    /**
     * @param attrs Attributes.
     * @return this.
     */
    public Node setAttributes(Map<String, Object> attrs) {
        this.attrs = attrs;

        return this;
    }

    /**
     * @return {@code True} if baseline node.
     */
    public boolean isBaselineNode() {
        return baselineNode;
    }

    /**
     * @param baselineNode Baseline node.
     * @return this.
     */
    public Node setBaselineNode(boolean baselineNode) {
        this.baselineNode = baselineNode;

        return this;
    }

    /**
     * @return {@code True} if node online.
     */
    public boolean isOnline() {
        return online;
    }

    /**
     * @param online Online.
     * @return this.
     */
    public Node setOnline(boolean online) {
        this.online = online;

        return this;
    }

    /**
     * @return CPU cores.
     */
    public int getCpus() {
        return cpus;
    }

    /**
     * @param cpus CPU cores.
     * @return this.
     */
    public Node setCpus(int cpus) {
        this.cpus = cpus;

        return this;
    }

    /**
     * @return Host names.
     */
    public Collection<String> getHostNames() {
        return hostNames;
    }

    /**
     * @param hostNames Host names.
     * @return this.
     */
    public Node setHostNames(Collection<String> hostNames) {
        this.hostNames = hostNames;

        return this;
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof Node))
            return false;

        Node node = (Node)o;

        return Objects.equals(nid, node.nid) &&
            Objects.equals(consistentId, node.consistentId) &&
            order == node.order &&
            client == node.client &&
            baselineNode == node.baselineNode &&
            online == node.online &&
            cpus == node.cpus &&
            Objects.equals(attrs, node.attrs);
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        return Objects.hash(nid, consistentId, order, client, baselineNode, online, cpus, attrs);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(Node.class, this);
    }
}
