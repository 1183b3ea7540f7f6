/*
 * Replaces the control-center agent's configuration
 * (org.renvano.control.agent.configuration.ControlCenterAgentConfiguration, agent library, not served by any
 * registry). Called members only.
 */
package org.renvano.control.agent.configuration;

/**
 * Configuration of the control-center agent plugin.
 */
public class ControlCenterAgentConfiguration {
    /** Whether the agent is enabled. */
    private boolean enabled = true;

    /**
     * @return Whether the agent is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled Whether the agent is enabled.
     * @return {@code this} for chaining.
     */
    public ControlCenterAgentConfiguration setEnabled(boolean enabled) {
        this.enabled = enabled;

        return this;
    }
}
