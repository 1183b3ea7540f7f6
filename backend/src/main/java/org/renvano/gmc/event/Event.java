package org.renvano.gmc.event;

import java.time.Clock;
import java.util.Objects;

import org.springframework.context.ApplicationEvent;
import org.springframework.core.ResolvableType;
import org.springframework.core.ResolvableTypeProvider;

/**
 * Base event class.
 */
public class Event<T> extends ApplicationEvent implements ResolvableTypeProvider {
    /** Event type */
    private EventType evtType;

    /** Source class */
    private Class<T> srcCls;

    /**
     * Constructor.
     *
     * @param type    Event type.
     * @param payload Payload.
     */
    public Event(EventType type, T payload) {
        super(payload);
        this.evtType = type;
        this.srcCls = (Class<T>)payload.getClass();
    }

    /**
     * Constructor.
     *
     * @param type Event type.
     * @param payload Payload.
     * @param clock Clock.
     */
    public Event(EventType type, T payload, Clock clock) {
        super(payload, clock);
        this.evtType = type;
        this.srcCls = (Class<T>)payload.getClass();
    }

    /** @return Event type. */
    public EventType getType() {
        return evtType;
    }

    /** {@inheritDoc} */
    @Override public T getSource() {
        return (T)super.getSource();
    }

    /** {@inheritDoc} */
    @Override public ResolvableType getResolvableType() {
        return ResolvableType.forClassWithGenerics(Event.class, srcCls);
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof Event))
            return false;

        Event<?> evt = (Event<?>)o;

        return evtType.equals(evt.evtType) && this.source.equals(evt.source);
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        return Objects.hash(evtType, this.source);
    }
}
