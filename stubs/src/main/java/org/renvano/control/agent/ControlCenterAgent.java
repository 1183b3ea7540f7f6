/*
 * Replaces the control-center agent plugin (org.renvano.control.agent.ControlCenterAgent, agent library, not served
 * by any registry). Called members only.
 */
package org.renvano.control.agent;

import org.renvano.control.agent.configuration.ControlCenterAgentConfiguration;

/**
 * Control-center agent plugin of a node: holds its configuration.
 */
public class ControlCenterAgent {
    /** Agent configuration, {@code null} until set. */
    private volatile ControlCenterAgentConfiguration cfg;

    /**
     * @return Agent configuration or {@code null} if not set.
     */
    public ControlCenterAgentConfiguration configuration() {
        return cfg;
    }

    /**
     * @param cfg New agent configuration.
     */
    public void configuration(ControlCenterAgentConfiguration cfg) {
        this.cfg = cfg;
    }
}
