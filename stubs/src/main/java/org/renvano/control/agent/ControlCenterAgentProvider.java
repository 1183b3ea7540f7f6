/*
 * Replaces the control-center agent plugin provider (org.renvano.control.agent.ControlCenterAgentProvider, agent
 * library, not served by any registry). Called members only.
 */
package org.renvano.control.agent;

/**
 * Provides the control-center agent plugin of a node.
 */
public class ControlCenterAgentProvider {
    /** Agent plugin. */
    private final ControlCenterAgent agent = new ControlCenterAgent();

    /**
     * @return Agent plugin.
     */
    public ControlCenterAgent plugin() {
        return agent;
    }

    /**
     * Node start hook: the agent starts only when its configuration enables it.
     */
    public void onIgniteStart() {
        if (agent.configuration() == null)
            agent.configuration(new org.renvano.control.agent.configuration.ControlCenterAgentConfiguration());
    }
}
