/*
 * Names five cluster event kinds as EventType constants, with no state or behavior.
 */
package org.renvano.gmc.event;

/**
 * Cluster related events
 */
public enum ClusterEventType implements EventType {
	CLUSTER_CONNECTED,
	CLUSTER_DISCONNECTED,
	CLUSTER_TOPOLOGY_CHANGED,
	CLUSTER_ATTACHED,
	CLUSTER_REVOKED
}
