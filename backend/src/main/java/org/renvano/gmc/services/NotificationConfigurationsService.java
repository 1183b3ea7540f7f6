/*
 * Stores per-cluster notification configurations, publishes a create, update or delete event for
 * each change, and reports the health of the SMS and email providers. Health indicators are
 * registered in afterPropertiesSet only for senders that are not no-op implementations. Results
 * are served from a cache that reloads each provider's health once ttl has passed since it was
 * written (one hour by default). getHealth depends on afterPropertiesSet having built the cache
 * first.
 */
package org.renvano.gmc.services;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.SmsServiceHealthIndicator;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.NotificationConfiguration;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.event.EventPublisher;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.notification.MailHealthIndicator;
import org.renvano.gmc.notification.service.NoopMailService;
import org.renvano.gmc.repositories.NotificationConfigurationRepository;
import org.renvano.gmc.web.model.notifications.NotificationProvider;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.stereotype.Service;

import static org.renvano.gmc.event.NotificationConfigurationEventType.NOTIFICATION_CREATE;
import static org.renvano.gmc.event.NotificationConfigurationEventType.NOTIFICATION_DELETE;
import static org.renvano.gmc.event.NotificationConfigurationEventType.NOTIFICATION_UPDATE;

/**
 * Notification configurations management service.
 */
@Service
@RequiredArgsConstructor
public class NotificationConfigurationsService implements InitializingBean {
    /** Indicator TTL (in millis). */
    @Value("${control.notification-channels.health.ttl:3600000}")
    private final long ttl;

    /** Event publisher. */
    private final EventPublisher evtPublisher;

    /** Configuration storage. */
    private final NotificationConfigurationRepository repo;

    /** SMS sender service. */
    private final ISmsService smsSnd;

    /** Mail sender service. */
    private final IMailService mailSnd;

    /** Configured providers health checks registry. */
    private final Map<NotificationProvider, HealthIndicator> registry;

    /** Health cache. */
    private LoadingCache<NotificationProvider, Health> healthCache;

    /** Registers health indicators of configured providers and creates the health cache. */
    @Override public void afterPropertiesSet() {
        // A no-op sender gets no indicator, so that provider later reports UNKNOWN with a
        // not-configured error instead of a real check.
        if (!(smsSnd instanceof NoopSmsService))
            registry.put(NotificationProvider.SMS, new SmsServiceHealthIndicator(smsSnd));

        if (!(mailSnd instanceof NoopMailService))
            registry.put(NotificationProvider.EMAIL, new MailHealthIndicator(mailSnd));

        // Entries expire ttl milliseconds after being written, so with the default 3600000 a
        // provider's health is recomputed at most once an hour per entry, however often getHealth
        // is called.
        healthCache = CacheBuilder.newBuilder()
            .expireAfterWrite(ttl, TimeUnit.MILLISECONDS)
            .build(new CacheLoader<NotificationProvider, Health>() {
                @Override public Health load(NotificationProvider type) {
                    // The registry is read at load time, so indicators added to the map later are
                    // used when an entry next loads.
                    HealthIndicator chkr = registry.get(type);

                    if (chkr != null)
                        return chkr.health();

                    return new Health.Builder()
                        .unknown()
                        .withDetail("error",
                            GmcMessageSource.message("err.notification-provider-not-configured"))
                        .build();
                }
            }
        );
    }

    /**
     * @param clusterId Cluster ID.
     * @return Notification configurations for cluster.
     */
    public Collection<NotificationConfiguration> list(UUID clusterId) {
        return repo.findByClusterId(clusterId);
    }

    /**
     * @param id Channel ID.
     * @return Notification configuration.
     */
    public NotificationConfiguration get(UUID id) {
        // A missing ID raises EntityNotFoundException with a localized message that includes the
        // ID, rather than returning null.
        return repo.findById(id)
            .orElseThrow(() ->
                new EntityNotFoundException(
                    GmcMessageSource.message("err.notification-configuration-not-found", id)
                )
            );
    }

    /**
     * @param cfg Notification configuration.
     */
    public void save(NotificationConfiguration cfg) {
        // The repository returns the value previously stored under this ID; null means the ID was
        // new, which chooses the create event over the update event.
        NotificationConfiguration oldChannel = repo.save(cfg.getId(), cfg);

        evtPublisher.publish(new Event<>((oldChannel == null) ?
            NOTIFICATION_CREATE : NOTIFICATION_UPDATE, cfg));
    }

    /**
     * @param id Notification ID.
     */
    public void delete(UUID id) {
        NotificationConfiguration channel = repo.deleteAndGetById(id);

        // The event is published after the delete and carries the configuration returned by the
        // repository.
        evtPublisher.publish(new Event<>(NOTIFICATION_DELETE, channel));
    }

    /**
     * @param type Provider type.
     * @return Provider health.
     */
    public Health getHealth(NotificationProvider type) {
        // getUnchecked throws no checked exception, and a runtime failure in an indicator's
        // health() surfaces wrapped in Guava's UncheckedExecutionException.
        return healthCache.getUnchecked(type);
    }
}
