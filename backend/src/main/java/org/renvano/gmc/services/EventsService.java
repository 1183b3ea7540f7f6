/*
 * Stores events reported for a cluster and reads back the most recent ones. Adding tags each event
 * with the cluster id and passes it through the mapper's message step. It then sorts the events by
 * id, saves each one keyed by its id, and returns the sorted list. Listing fetches the first page
 * of that cluster's events, ordered by timestamp descending.
 */
package org.renvano.gmc.services;

import java.util.Collection;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Collectors;

import org.renvano.gmc.dto.event.GridEvent;
import org.renvano.gmc.repositories.GridEventRepository;
import org.renvano.gmc.web.mapper.GridEventMapper;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Events & Notifications service.
 */
@Service
public class
EventsService {
    private final GridEventRepository eventsRepo;

    private final GridEventMapper evtMapper;

    private static final Comparator<GridEvent> EVENT_COMPARATOR = Comparator.comparing(GridEvent::getId);

    public EventsService(
        GridEventRepository eventsRepo,
        GridEventMapper evtMapper
    ) {
        this.eventsRepo = eventsRepo;
        this.evtMapper = evtMapper;
    }

    /** Returns the latest events of the cluster, newest first. */
    public Collection<GridEvent> list(UUID clusterId, int limit) {
        // Page 0 with page size limit returns at most limit events; for example, limit 50 gives
        // the 50 newest. Spring rejects a limit below 1.
        PageRequest pageReq = PageRequest.of(0, limit, Sort.by(Sort.Order.desc("timestamp")));

        return eventsRepo.findByClusterId(clusterId, pageReq);
    }

    /**
     * @param events GMC events to add.
     * @return Added GMC events.
     */
    public Collection<GridEvent> add(UUID clusterId, Collection<GridEvent> events) {
        final Collection<GridEvent> events0 = transformMessage(clusterId, events);
        events0.forEach(e -> {
            // Saving under the event id replaces any stored event that has the same id.
            GridEvent event = eventsRepo.save(e.getId(), e);
        });

        return events0;
    }

    private Collection<GridEvent> transformMessage(UUID clusterId, Collection<GridEvent> events) {
        // setClusterId changes the caller's event objects in place, because setters return the
        // same instance.
        return events.stream()
            .map(e -> e.setClusterId(clusterId))
            .map(evtMapper::message)
            .sorted(EVENT_COMPARATOR)
            .collect(Collectors.toList());
    }
}
