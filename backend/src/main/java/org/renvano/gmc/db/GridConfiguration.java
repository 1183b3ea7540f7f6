package org.renvano.gmc.db;

import org.apache.ignite.internal.IgniteEx;
import org.renvano.gmc.common.WorkDirResolver;
import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccNodeProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Starts the embedded Ignite node(s) holding the own data.
 * <p>
 * The USERS node is started from the Ignite configuration ({@code control.ignite-config}: a path or inline XML,
 * else {@code ignite-config.xml} in IGNITE_HOME or the working directory, else on the class path).
 * The METRICS, TRACES and COMPUTE storages get a node of their own only when the configuration declares
 * a {@code <QUALIFIER>_CONFIG} bean for them, otherwise they share the USERS node.
 */
@Configuration
public class GridConfiguration extends AbstractGridConfiguration {
    /** Suffix of Spring bean names with Ignite configuration. */
    private static final String CONFIG = "_CONFIG";

    /** Application context. */
    private final GenericApplicationContext appCtx;

    /** Ignite configuration path. */
    private final String cfgPath;

    /**
     * @param appCtx Application context.
     * @param src Ignite configuration: path or inline XML, empty for the default.
     */
    public GridConfiguration(GenericApplicationContext appCtx, @Value("${control.ignite-config:}") String src) {
        super(appCtx);

        this.appCtx = appCtx;

        cfgPath = getIgniteConfigurationPath(src);
    }

    /** @return USERS node. */
    @Primary
    @Bean(USERS_IGNITE_NODE)
    public IgniteEx usersIgniteNode() {
        return startIgnite(cfgPath, USERS_IGNITE);
    }

    /**
     * @param usersNode USERS node.
     * @return METRICS node.
     */
    @Bean(name = METRICS_IGNITE_NODE, destroyMethod = "")
    public IgniteEx metricsIgniteNode(@Qualifier(USERS_IGNITE_NODE) IgniteEx usersNode) {
        return igniteNode(METRICS_IGNITE, usersNode);
    }

    /**
     * @param usersNode USERS node.
     * @return TRACES node.
     */
    @Bean(name = TRACES_IGNITE_NODE, destroyMethod = "")
    public IgniteEx tracesIgniteNode(@Qualifier(USERS_IGNITE_NODE) IgniteEx usersNode) {
        return igniteNode(TRACES_IGNITE, usersNode);
    }

    /**
     * @param usersNode USERS node.
     * @return COMPUTE node.
     */
    @Bean(name = COMPUTE_IGNITE_NODE, destroyMethod = "")
    public IgniteEx computeIgniteNode(@Qualifier(USERS_IGNITE_NODE) IgniteEx usersNode) {
        return igniteNode(COMPUTE_IGNITE, usersNode);
    }

    /**
     * @param node USERS node.
     * @param cacheProxyFactory Cache proxy factory.
     * @return USERS storage.
     */
    @Primary
    @Bean(USERS_IGNITE)
    public GccNodeProxy usersIgnite(@Qualifier(USERS_IGNITE_NODE) IgniteEx node, GccCacheProxyFactory cacheProxyFactory) {
        return new GccNodeProxy(node, cacheProxyFactory);
    }

    /**
     * @param node METRICS node.
     * @param cacheProxyFactory Cache proxy factory.
     * @return METRICS storage.
     */
    @Bean(name = METRICS_IGNITE, destroyMethod = "")
    public GccNodeProxy metricsIgnite(@Qualifier(METRICS_IGNITE_NODE) IgniteEx node,
        GccCacheProxyFactory cacheProxyFactory) {
        return new GccNodeProxy(node, cacheProxyFactory);
    }

    /**
     * @param node TRACES node.
     * @param cacheProxyFactory Cache proxy factory.
     * @return TRACES storage.
     */
    @Bean(name = TRACES_IGNITE, destroyMethod = "")
    public GccNodeProxy tracesIgnite(@Qualifier(TRACES_IGNITE_NODE) IgniteEx node,
        GccCacheProxyFactory cacheProxyFactory) {
        return new GccNodeProxy(node, cacheProxyFactory);
    }

    /**
     * @param node COMPUTE node.
     * @param cacheProxyFactory Cache proxy factory.
     * @return COMPUTE storage.
     */
    @Bean(name = COMPUTE_IGNITE, destroyMethod = "")
    public GccNodeProxy computeIgnite(@Qualifier(COMPUTE_IGNITE_NODE) IgniteEx node,
        GccCacheProxyFactory cacheProxyFactory) {
        return new GccNodeProxy(node, cacheProxyFactory);
    }

    /**
     * @param node USERS node.
     * @return Pessimistic transaction manager of the USERS node.
     */
    @Bean("transactionManager")
    public PlatformTransactionManager igniteTransactionManager(@Qualifier(USERS_IGNITE_NODE) IgniteEx node) {
        return transactionManager(node);
    }

    /**
     * @param node USERS node.
     * @return Resolver of the work directory.
     */
    @Bean
    public WorkDirResolver workDirResolver(@Qualifier(USERS_IGNITE_NODE) IgniteEx node) {
        return new WorkDirResolver(node);
    }

    /**
     * @param qualifier Storage qualifier.
     * @param usersNode USERS node.
     * @return Node of its own if the configuration declares one for the qualifier, otherwise the USERS node.
     */
    private IgniteEx igniteNode(String qualifier, IgniteEx usersNode) {
        return appCtx.containsBean(qualifier + CONFIG) ? startIgnite(cfgPath, qualifier) : usersNode;
    }
}
