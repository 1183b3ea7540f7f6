/*
 * Reports mail health to the Spring Boot actuator health endpoint by having the injected mail
 * service test its connection; the check is UP unless that probe throws.
 */
package org.renvano.gmc.notification;

import org.renvano.gmc.services.IMailService;
import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.Health;

/** Extension to expose Mail probe in the {@link org.springframework.boot.actuate.health.HealthEndpoint}. */
public class MailHealthIndicator extends AbstractHealthIndicator {

    //~ Instance fields --------------------------------------------------------
    private final IMailService mailSnd;

    //~ Constructors -----------------------------------------------------------
    public MailHealthIndicator(IMailService mailSnd) {
        // AbstractHealthIndicator logs this message and reports the status as DOWN whenever
        // doHealthCheck throws.
        super("Mail health check failed");
        this.mailSnd = mailSnd;
    }

    //~ Methods ----------------------------------------------------------------
    /** {@inheritDoc} */
    @Override protected void doHealthCheck(Health.Builder builder) throws Exception {
        // Any exception from the probe propagates to the base class; NoopMailService never throws
        // here, so with it the status is always UP.
        mailSnd.testConnection();
        builder.up();
    }
}
