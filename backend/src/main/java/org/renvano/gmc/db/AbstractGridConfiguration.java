/*
 * Starts embedded Ignite nodes from Spring XML configuration and builds Spring transaction
 * managers for either a node or a thin client. For a qualifier such as "METRICS_IGNITE",
 * startIgnite looks up the IgniteConfiguration bean named "METRICS_IGNITE_CONFIG". If there is no
 * such bean, it falls back to a default configuration that is loaded once into the application
 * context and cached in dfltIgniteCfg. It then starts the node with filtered plugin providers and
 * runs the beforeIgniteActivated hook. Only after that does it activate the cluster and log the
 * node's discovery details. The XML is imported into the context on the first startIgnite call,
 * before any bean lookup.
 */
package org.renvano.gmc.db;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.ignite.IgniteCheckedException;
import org.apache.ignite.IgniteException;
import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.cluster.ClusterState;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.internal.IgniteEx;
import org.apache.ignite.internal.IgnitionEx;
import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.internal.util.typedef.internal.U;
import org.apache.ignite.plugin.PluginProvider;
import org.apache.ignite.spi.discovery.DiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.springdata.repository.config.EnableIgniteRepositories;
import org.apache.ignite.transactions.TransactionConcurrency;
import org.apache.ignite.transactions.spring.IgniteClientSpringTransactionManager;
import org.apache.ignite.transactions.spring.SpringTransactionManager;
import org.renvano.gmc.config.GccRepositoryProperties;
import org.renvano.gmc.db.plugin.NoopPluginProvider;
import org.renvano.gmc.springcache.config.CacheProperties;
import org.renvano.gmc.springdata.GccRepositoryFactoryBean;
import org.renvano.gmc.springdata.GccRepositoryImpl;
import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;

/** Abstract base class to configure embedded Ignite node. */
@EnableIgniteRepositories(
    basePackages = "org.renvano.gmc",
    repositoryFactoryBeanClass = GccRepositoryFactoryBean.class,
    repositoryBaseClass = GccRepositoryImpl.class
)
@Import({
    CacheProperties.class,
    GccCacheProxyFactory.class,
    GccRepositoryProperties.class
})
public class AbstractGridConfiguration {
    /** Suffix of Spring bean names with Ignite configuration. */
    private static final String CONFIG = "_CONFIG";

    /** URL to external Ignite configuration. */
    public static final String EXTERNAL_IGNITE_CFG = "ignite-config.xml";

    /** URL to internal Ignite configuration. */
    public static final String INTERNAL_IGNITE_CFG = "classpath:" + EXTERNAL_IGNITE_CFG;

    public static final String USERS_IGNITE_NODE = "USERS_IGNITE_NODE";
    public static final String METRICS_IGNITE_NODE = "METRICS_IGNITE_NODE";
    public static final String TRACES_IGNITE_NODE = "TRACES_IGNITE_NODE";
    public static final String COMPUTE_IGNITE_NODE = "COMPUTE_IGNITE_NODE";

    // USERS_IGNITE plus the suffix, "USERS_IGNITE_CONFIG", names the bean chosen as the default
    // when the XML defines more than one configuration.
    public static final String USERS_IGNITE = "USERS_IGNITE";
    public static final String METRICS_IGNITE = "METRICS_IGNITE";
    public static final String TRACES_IGNITE = "TRACES_IGNITE";
    public static final String COMPUTE_IGNITE = "COMPUTE_IGNITE";

    // Receives the bean definitions read from the XML and is the only source for configuration
    // lookups.
    private final GenericApplicationContext appCtx;

    /**
     * Default Ignite configuration.
     */
    private IgniteConfiguration dfltIgniteCfg;

    /**
     * @param appCtx Application context.
     */
    public AbstractGridConfiguration(GenericApplicationContext appCtx) {
        this.appCtx = appCtx;
    }

    /**
     * Starts Ignite locally.
     *
     * @param cfg Ignite configuration.
     * @return Ignite instance.
     * @see IgnitionEx#start(org.apache.ignite.configuration.IgniteConfiguration)
     */
    protected IgniteEx startIgnite0(IgniteConfiguration cfg) {
        // When the configuration lists no providers, all providers found on the classpath are used
        // instead. In either case the one named "ControlCenterAgent" is removed.
        PluginProvider[] pluginProvs = Arrays.stream(
            ObjectUtils.defaultIfNull(cfg.getPluginProviders(), U.allPluginProviders().toArray(PluginProvider[]::new))
        ).filter(provider -> !provider.name().equals("ControlCenterAgent"))
                  .toArray(PluginProvider[]::new);

        // If filtering leaves nothing, for example when only the agent provider was present, a
        // single NoopPluginProvider is set instead.
        if (pluginProvs.length == 0)
            pluginProvs = new PluginProvider[] {new NoopPluginProvider()};

        cfg.setPluginProviders(pluginProvs);

        try {
            return (IgniteEx)IgnitionEx.start(cfg, false);
        }
        catch (IgniteCheckedException e) {
            // Rethrows Ignite's checked start failure as an unchecked exception.
            throw U.convertException(e);
        }
    }

    /**
     * @param src Source configuration XML file pathname.
     * @return Configuration pathname.
     */
    public static String getIgniteConfigurationPath(String src) {
        // Resolution order: a non-empty src is returned as given. Otherwise an ignite-config.xml
        // that Ignite's path resolution finds on disk is used with a "file:" prefix. Failing both,
        // "classpath:ignite-config.xml" is returned. These prefixes matter because
        // IgniteXmlBeanDefinitionReader reads any other string as inline XML.
        if (!F.isEmpty(src))
            return src;

        File externalCfg = U.resolveIgnitePath(EXTERNAL_IGNITE_CFG);

        if (externalCfg != null)
            return "file:" + externalCfg.getAbsolutePath();

        return INTERNAL_IGNITE_CFG;
    }

    /**
     * Starts configured instance of Ignite.
     *
     * @param cfgPath Configuration XML file pathname.
     * @param instanceQualifier Instance qualifier to get unique Spring bean with Ignite configuration.
     * @return Ignite instance.
     */
    public IgniteEx startIgnite(String cfgPath, String instanceQualifier) {
        IgniteConfiguration cfg = igniteConfiguration(cfgPath, instanceQualifier);

        // A configuration without an instance name takes the qualifier. transactionManager later
        // uses that name to find the node.
        if (F.isEmpty(cfg.getIgniteInstanceName()))
            cfg.setIgniteInstanceName(instanceQualifier);

        IgniteEx ignite = startIgnite0(cfg);

        // Subclasses can act on the started but still inactive cluster here.
        beforeIgniteActivated(ignite);

        ignite.cluster().state(ClusterState.ACTIVE);

        DiscoverySpi discoSpi = cfg.getDiscoverySpi();

        // Discovery text is null when no discovery SPI is set, and is then left out of the log
        // line. For TCP discovery, the IP finder is appended.
        String discovery = discoSpi != null ? discoSpi.toString() : null;

        if (discoSpi instanceof TcpDiscoverySpi) {
            TcpDiscoverySpi tcpDiscoSpi = (TcpDiscoverySpi)discoSpi;

            discovery += ", ipFinder=" + tcpDiscoSpi.getIpFinder();
        }

        ignite.log().info("Started Ignite [configurationPath=" + cfgPath + ", igniteInstanceName=" + ignite.name() +
            ", consistentId=" + ignite.cluster().localNode().consistentId() +
            (!F.isEmpty(discovery) ? ", discovery=" + discovery : "") + ']');

        return ignite;
    }

    /**
     * @param ignite Ignite.
     */
    protected void beforeIgniteActivated(IgniteEx ignite) {
        // No-op.
    }

    /**
     * @param cfgPath Configuration XML file pathname.
     * @param instanceName Instance name.
     */
    private IgniteConfiguration igniteConfiguration(String cfgPath, String instanceName) {
        // Definitions are loaded only on the first call, so a different cfgPath on later calls is
        // not read.
        if (dfltIgniteCfg == null)
            dfltIgniteCfg = defaultIgniteConfiguration(cfgPath);

        // A qualifier such as "TRACES_IGNITE" resolves to the bean "TRACES_IGNITE_CONFIG", or to
        // the default when no such bean exists.
        return getOrDefaultIgniteConfiguration(
            instanceName + CONFIG,
            dfltIgniteCfg
        );
    }

    /**
     * @param cfgPath Configuration XML file pathname.
     */
    private void importIgniteConfigurations(String cfgPath) {
        try {
            // The reader registers definitions straight into appCtx, so getBeansOfType and getBean
            // can see them afterwards.
            IgniteXmlBeanDefinitionReader reader = new IgniteXmlBeanDefinitionReader(appCtx);

            reader.loadBeanDefinitions(cfgPath);
        }
        catch (BeansException e) {
            throw new IgniteException("Failed to load bean(s) with Ignite configuration from: " + cfgPath, e);
        }
    }

    /**
     * @param cfgPath Configuration XML file pathname.
     * @return Default configuration.
     */
    private IgniteConfiguration defaultIgniteConfiguration(String cfgPath) {
        importIgniteConfigurations(cfgPath);

        // Collects every IgniteConfiguration bean in the context, not just those from cfgPath.
        Map<String, IgniteConfiguration> cfgs = appCtx.getBeansOfType(IgniteConfiguration.class);

        if (cfgs.isEmpty())
            throw new IgniteException("Failed to find bean(s) with Ignite configuration in: " + cfgPath);

        // A single bean becomes the default whatever its name. With two or more beans, one must be
        // named USERS_IGNITE_CONFIG or startup fails.
        if (cfgs.size() == 1)
            return F.firstValue(cfgs);

        IgniteConfiguration cfg = getOrDefaultIgniteConfiguration(
            USERS_IGNITE + CONFIG,
            null
        );

        if (cfg == null)
            throw new IgniteException("Failed to find Ignite configuration bean with name '" + USERS_IGNITE + CONFIG + "'" + cfgPath);

        return cfg;
    }

    /**
     * @param name Name.
     * @param dflt Default.
     */
    private IgniteConfiguration getOrDefaultIgniteConfiguration(String name, IgniteConfiguration dflt) {
        try {
            // Any BeansException, such as a missing bean or one of the wrong type, yields dflt
            // instead.
            return appCtx.getBean(name, IgniteConfiguration.class);
        }
        catch (BeansException ignored) {
            return dflt;
        }
    }

    /**
     * @param delegate Ignite instance.
     * @return TransactionManager.
     */
    public PlatformTransactionManager transactionManager(Object delegate) {
        // A thin client gets a manager bound to the client object, while a node gets one that
        // finds it by instance name. Both use pessimistic concurrency. Any other object, null
        // included, throws IllegalStateException.
        if (delegate instanceof IgniteClient) {
            IgniteClientSpringTransactionManager mgr = new IgniteClientSpringTransactionManager();
            mgr.setClientInstance((IgniteClient) delegate);
            mgr.setTransactionConcurrency(TransactionConcurrency.PESSIMISTIC);

            return mgr;
        }
        else if (delegate instanceof IgniteEx) {
            SpringTransactionManager mgr = new SpringTransactionManager();
            mgr.setIgniteInstanceName(((IgniteEx)delegate).name());
            mgr.setTransactionConcurrency(TransactionConcurrency.PESSIMISTIC);

            return mgr;
        }

        throw new IllegalStateException("Unexpected type of Ignite instance: " + delegate);
    }
}
