package org.renvano.gmc;

import org.renvano.gmc.services.ISmsService;
import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.Health;

/** Extension to expose SMS probe in the {@link org.springframework.boot.actuate.health.HealthEndpoint}. */
public class SmsServiceHealthIndicator extends AbstractHealthIndicator {
    /** SMS sender. */
    private final ISmsService smsSnd;

    /**
     * @param smsSnd SMS sender.
     */
    public SmsServiceHealthIndicator(ISmsService smsSnd) {
        super("SMS health check failed");
        this.smsSnd = smsSnd;
    }

    /** {@inheritDoc} */
    @Override protected void doHealthCheck(Health.Builder builder) throws Exception {
        smsSnd.testConnection();
        builder.up();
    }
}
