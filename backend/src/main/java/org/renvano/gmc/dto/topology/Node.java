/*
 * Mutable Ignite node description exchanged as JSON. Lombok supplies chained accessors, but the ID
 * is exposed only through getNodeId and setNodeId, and the attribute map maps to the JSON property
 * "attributes". The copy constructor gives the copy its own attribute map, but it shares the host
 * name and DR group collections with the source.
 */
package org.renvano.gmc.dto.topology;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;

/** POJO representing Ignite node. */
@Data
@Accessors(chain = true)
public class Node {
    /** Node id. */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private UUID nid;
    private String consistentId;
    private long order;
    private boolean client;

    /**
     * Defaults to an immutable empty map, so adding attributes needs a new map set first. A copied
     * node always gets a HashMap.
     */
    @JsonProperty("attributes")
    @Getter(onMethod = @__(@JsonProperty("attributes")))
    @Setter(onParam = @__(@JsonProperty("attributes")))
    private Map<String, Object> attrs = Collections.emptyMap();

    private boolean baselineNode;
    private boolean online;
    private int cpus;
    private Collection<String> hostNames;

    private boolean drSenderHubNode;
    private Collection<String> drSenderGroups;
    private boolean drReceiverHubNode;
    /**
     * Boxed, so unlike the other primitive fields it can hold null.
     */
    private Integer drReceiverInboundPort;

    /**
     * Node ID getter.
     */
    public UUID getNodeId() {
        // Replaces the suppressed Lombok accessors, so the bean property is nodeId rather than
        // nid.
        return nid;
    }

    /**
     * Node ID setter.
     *
     * @param nid Node ID;
     */
    public Node setNodeId(UUID nid) {
        // Returns this so calls chain like the Lombok setters.
        this.nid = nid;

        return this;
    }

    public Node(Node node) {
        nid = node.nid;
        consistentId = node.consistentId;
        order = node.order;
        client = node.client;
        // Copied, so changing the copy's attributes leaves the source untouched. A source with
        // null attrs throws NullPointerException here.
        attrs = new HashMap<>(node.attrs);
        baselineNode = node.baselineNode;
        online = node.online;
        cpus = node.cpus;
        // Reference is shared, not copied; changes to the host names show on both nodes, as with
        // drSenderGroups.
        hostNames = node.hostNames;

        drSenderHubNode = node.drSenderHubNode;
        drReceiverHubNode = node.drReceiverHubNode;
        drSenderGroups = node.drSenderGroups;
        drReceiverInboundPort = node.drReceiverInboundPort;
    }

    /**
     * Declaring the copy constructor removes the implicit no-arg one, so it is restated here.
     */
    public Node() {}

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(Node.class, this);
    }
}
