package org.renvano.gmc.web.mapper;

import org.apache.ignite.events.EventType;
import org.apache.ignite.internal.util.typedef.internal.U;
import org.renvano.gmc.dto.event.GridEvent;
import org.springframework.stereotype.Component;

/**
 * Events mapper.
 */
@Component
public class GridEventMapper {
    /**
     * @param evt Grid event.
     * @param msg Message text.
     * @return DTO for grid event.
     */
    protected GridEvent toEvent(GridEvent evt, String msg) {
        return new GridEvent()
            .setId(evt.getId())
            .setNid(evt.getNid())
            .setClusterId(evt.getClusterId())
            .setTimestamp(evt.getTimestamp())
            .setTypeId(evt.getTypeId())
            .setMessage(msg);
    }

    /**
     * @param evt Grid event.
     * @param verb Verb in message.
     * @return DTO for grid task event.
     */
    protected GridEvent createTaskEvent(GridEvent evt, String verb) {
        return toEvent(evt,
            "Task " + verb + " [nid=" + U.id8(evt.getNid()) +
            ", taskName=" + evt.getTaskName() +
            ", taskSessionId=" + evt.getTaskSessionId() + "]"
        );
    }

    /**
     * @param evt Grid event.
     * @return DTO for grid event.
     */
    public GridEvent message(GridEvent evt) {
        switch (evt.getTypeId()) {
            case EventType.EVT_TASK_FAILED:
                return createTaskEvent(evt, "failed");

            case EventType.EVT_TASK_TIMEDOUT:
                return createTaskEvent(evt, "timed out");

            default:
        }

        return evt;
    }
}
