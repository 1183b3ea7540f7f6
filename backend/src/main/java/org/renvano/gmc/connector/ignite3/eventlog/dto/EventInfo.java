package org.renvano.gmc.connector.ignite3.eventlog.dto;

import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Event log event of a cluster as sent to Control Center.
 */
@Data
@Accessors(chain = true)
public class EventInfo {
    /** Event ID. */
    private UUID id;

    /** Cluster ID. */
    private UUID clusterId;

    /** Name of the node that sent the event. */
    private String nodeName;

    /** Event type. */
    private String type;

    /** Event time in epoch milliseconds. */
    private long timestamp;

    /** Product version of the node. */
    private String productVersion;

    /** Name of the user that caused the event. */
    private String user;

    /** Authentication provider of the user. */
    private String userProvider;

    /** Event fields. */
    private Map<String, Object> attributes;
}
