package org.renvano.gmc.web.controller;

import java.util.Collection;
import java.util.UUID;

import org.renvano.gmc.dto.event.GridEvent;
import org.renvano.gmc.services.EventsService;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.messaging.simp.annotation.SubscribeMapping;
import org.springframework.stereotype.Controller;

/**
 * Web socket events data controller.
 */
@Controller
public class EventsController {
    /** */
    private EventsService eventsSrvc;

    /**
     * @param eventsSrvc Events service.
     */
    public EventsController(EventsService eventsSrvc) {
        this.eventsSrvc = eventsSrvc;
    }

    /**
     * @param clusterId Cluster ID.
     * @param limit Events limit.
     * @return Collection of events.
     */
    @SubscribeMapping("/cluster/events/{clusterId}")
    public Collection<GridEvent> list(@DestinationVariable("clusterId") UUID clusterId,
                                      @Header(value = "limit", defaultValue = "1000") int limit) {
        return eventsSrvc.list(clusterId, limit);
    }

    /**
     * @param clusterId Cluster ID.
     * @param added Added events.
     * @return Collection of added events.
     */
    @MessageMapping("/agent/cluster/events/{clusterId}/add")
    @SendTo("/topic/cluster/events/{clusterId}")
    public Collection<GridEvent> add(@DestinationVariable("clusterId") UUID clusterId,
                                     Collection<GridEvent> added) {
        return eventsSrvc.add(clusterId, added);
    }
}
