package org.renvano.gmc.plugin;

import org.renvano.control.agent.ControlCenterAgent;
import org.renvano.control.agent.ControlCenterAgentProvider;
import org.renvano.control.agent.configuration.ControlCenterAgentConfiguration;

/**
 * Disabled version of control center agent provider: turns the agent off before node start hooks run.
 */
public class DisabledControlCenterAgentProvider extends ControlCenterAgentProvider {
    /** {@inheritDoc} */
    @Override public void onIgniteStart() {
        disable(plugin());

        super.onIgniteStart();
    }

    /**
     * Disable control center agent.
     *
     * @param agent Control center agent.
     */
    public static void disable(ControlCenterAgent agent) {
        ControlCenterAgentConfiguration agentCfg = (agent.configuration() != null)
            ? agent.configuration()
            : new ControlCenterAgentConfiguration();

        if (agentCfg.isEnabled())
            agent.configuration(agentCfg.setEnabled(false));
    }
}
