/*
 * Reports UP only while the proxied node's kernel gateway state is STARTED, and DOWN for any other
 * state.
 */
package org.renvano.gmc.web.actuate.grid;

import org.apache.ignite.internal.GridKernalState;
import org.renvano.gmc.springdata.client.GccNodeProxy;
import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;

public class GridHealthIndicator extends AbstractHealthIndicator {

    private final GccNodeProxy ignite;

    public GridHealthIndicator(GccNodeProxy ignite) {
        // This message is logged when the check throws, and the health is then reported as DOWN.
        super("Grid health check failed");
        this.ignite = ignite;
    }

    @Override protected void doHealthCheck(Health.Builder builder) {
        builder.status(this.ignite.context().gateway().getState() == GridKernalState.STARTED ? Status.UP : Status.DOWN );

    }
}
