package org.renvano.gmc.db.plugin;

import java.io.Serializable;
import java.util.UUID;

import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.plugin.CachePluginContext;
import org.apache.ignite.plugin.CachePluginProvider;
import org.apache.ignite.plugin.ExtensionRegistry;
import org.apache.ignite.plugin.IgnitePlugin;
import org.apache.ignite.plugin.PluginConfiguration;
import org.apache.ignite.plugin.PluginContext;
import org.apache.ignite.plugin.PluginProvider;

/**
 * Plugin provider that adds nothing. Set on the embedded node when no other plugin is left, so that Ignite does not
 * load the plugins found on the class path (such as the Control Center agent).
 */
public class NoopPluginProvider implements PluginProvider<PluginConfiguration> {
    /** Plugin instance. */
    private final IgnitePlugin plugin = new IgnitePlugin() {};

    /** {@inheritDoc} */
    @Override public String name() {
        return "NoopPlugin";
    }

    /** {@inheritDoc} */
    @Override public String version() {
        return "1.0";
    }

    /** {@inheritDoc} */
    @Override public String copyright() {
        return "";
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    @Override public <T extends IgnitePlugin> T plugin() {
        return (T)plugin;
    }

    /** {@inheritDoc} */
    @Override public void initExtensions(PluginContext ctx, ExtensionRegistry registry) {
        // No extensions.
    }

    /** {@inheritDoc} */
    @Override public <T> T createComponent(PluginContext ctx, Class<T> cls) {
        return null;
    }

    /** {@inheritDoc} */
    @Override public CachePluginProvider createCacheProvider(CachePluginContext ctx) {
        return null;
    }

    /** {@inheritDoc} */
    @Override public void start(PluginContext ctx) {
        // Nothing to start.
    }

    /** {@inheritDoc} */
    @Override public void stop(boolean cancel) {
        // Nothing to stop.
    }

    /** {@inheritDoc} */
    @Override public void onIgniteStart() {
        // No-op.
    }

    /** {@inheritDoc} */
    @Override public void onIgniteStop(boolean cancel) {
        // No-op.
    }

    /** {@inheritDoc} */
    @Override public Serializable provideDiscoveryData(UUID nodeId) {
        return null;
    }

    /** {@inheritDoc} */
    @Override public void receiveDiscoveryData(UUID nodeId, Serializable data) {
        // No discovery data.
    }

    /** {@inheritDoc} */
    @Override public void validateNewNode(ClusterNode node) {
        // Any node is accepted.
    }
}
