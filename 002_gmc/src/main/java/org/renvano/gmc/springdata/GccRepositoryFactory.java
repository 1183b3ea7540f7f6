package org.renvano.gmc.springdata;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;
import javax.cache.expiry.ExpiryPolicy;
import javax.cache.expiry.TouchedExpiryPolicy;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.internal.IgniteEx;
import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.springdata.proxy.IgniteCacheProxy;
import org.apache.ignite.springdata.proxy.IgniteCacheProxyImpl;
import org.apache.ignite.springdata22.repository.config.DynamicQueryConfig;
import org.apache.ignite.springdata22.repository.config.Query;
import org.apache.ignite.springdata22.repository.config.RepositoryConfig;
import org.apache.ignite.springdata22.repository.query.IgniteQuery;
import org.apache.ignite.springdata22.repository.query.IgniteQueryGenerator;
import org.apache.ignite.springdata22.repository.query.IgniteRepositoryQuery;
import org.renvano.gmc.config.GccRepositoryProperties;
import org.springframework.beans.factory.config.BeanExpressionContext;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.expression.StandardBeanExpressionResolver;
import org.springframework.data.querydsl.QuerydslPredicateExecutor;
import org.springframework.data.querydsl.QuerydslUtils;
import org.springframework.data.repository.core.EntityInformation;
import org.springframework.data.repository.core.RepositoryInformation;
import org.springframework.data.repository.core.RepositoryMetadata;
import org.springframework.data.repository.core.support.AbstractEntityInformation;
import org.springframework.data.repository.core.support.RepositoryComposition;
import org.springframework.data.repository.core.support.RepositoryFactorySupport;
import org.springframework.data.repository.core.support.RepositoryFragment;
import org.springframework.data.repository.query.QueryLookupStrategy;
import org.springframework.data.repository.query.QueryMethodEvaluationContextProvider;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * A factory of GCC repositories.
 * The <code>GccRepositoryFactory</code> is a {@link RepositoryFactorySupport} implementation
 * which creates an instance of {@link GccRepositoryImpl} for the provided repository interface, plus it allows to
 * dynamically configure the cache for this repository.
 */
public class GccRepositoryFactory extends RepositoryFactorySupport {
    /** Spring expressions resolver. */
    private final StandardBeanExpressionResolver resolver = new StandardBeanExpressionResolver();

    /** Bean expression context. */
    private final BeanExpressionContext beanExpressionCtx;

    /** Apache Ignite instance. */
    private final IgniteEx ignite;

    /** Repository properties. */
    private final GccRepositoryProperties props;

    /** Repository name. */
    private final String repoName;

    /** Repository cache name. */
    private final String cacheName;

    /**
     * Creates an instance of repository factory.
     *
     * @param ctx Application context.
     * @param repoInterface Repository interface.
     */
    public GccRepositoryFactory(ApplicationContext ctx, Class<?> repoInterface) {
        beanExpressionCtx = new BeanExpressionContext(new DefaultListableBeanFactory(ctx.getAutowireCapableBeanFactory()),
            null);

        RepositoryConfig cfg = getRepositoryConfiguration(repoInterface);

        String igniteInstanceName = evaluateExpression(cfg.igniteInstance());

        Assert.hasText(igniteInstanceName, "Invalid configuration for repository " +
            repoInterface.getName() + ". Set a igniteInstance of an Apache Ignite cache using " +
            RepositoryConfig.class.getName() + " annotation to map this repository to the underlying cache.");

        ignite = (IgniteEx)ctx.getBean(igniteInstanceName);

        props = ctx.getBean(GccRepositoryProperties.class);

        repoName = repoInterface.getName();

        cacheName = evaluateExpression(cfg.cacheName());

        Assert.hasText(cacheName, "Invalid configuration for repository " +
            repoInterface.getName() + ". Set a name of an Apache Ignite cache using " +
            RepositoryConfig.class.getName() + " annotation to map this repository to the underlying cache.");
    }

    /** {@inheritDoc} */
    @Override public <T, ID> EntityInformation<T, ID> getEntityInformation(Class<T> domainCls) {
        return new AbstractEntityInformation<T, ID>(domainCls) {
            @Override public ID getId(T entity) {
                return null;
            }

            @Override public Class<ID> getIdType() {
                return null;
            }
        };
    }

    /** {@inheritDoc} */
    @Override protected Class<?> getRepositoryBaseClass(RepositoryMetadata metadata) {
        return GccRepositoryImpl.class;
    }

    /**
     * Evaluates SpEL expressions.
     *
     * @param spelExpression SpEL expression.
     * @return Evaluated expression
     */
    private String evaluateExpression(String spelExpression) {
        return (String)resolver.evaluate(spelExpression, beanExpressionCtx);
    }

    /**
     * {@inheritDoc}
     * @see #getOrCreateCache(IgniteEx, GccRepositoryProperties, String, String)
     */
    @Override protected Object getTargetRepository(RepositoryInformation metadata) {
        Object repo = getTargetRepositoryViaReflection(metadata, ignite, getOrCreateCache(
            ignite,
            props,
            repoName,
            cacheName));

        return repo;
    }

    /** {@inheritDoc} */
    @Override protected Optional<QueryLookupStrategy> getQueryLookupStrategy(QueryLookupStrategy.Key key,
        QueryMethodEvaluationContextProvider evaluationCtxProvider) {

        return Optional.of((mtd, metadata, factory, namedQueries) -> {
            // Check for a method-level query in a form of SQL 'SELECT' or
            // 'UPDATE'/'MERGE'/'INSERT'/'DELETE' query string. Could be also a named parameter query.
            Query annotation = mtd.getAnnotation(Query.class);

            if (annotation != null && (StringUtils.hasText(annotation.value()) || annotation.textQuery() ||
                annotation.dynamicQuery())) {
                String qryStr = annotation.value();

                boolean annotatedIgniteQry = !annotation.dynamicQuery() && (StringUtils.hasText(qryStr) ||
                    annotation.textQuery());

                IgniteQuery qry = annotatedIgniteQry ? new IgniteQuery(qryStr, !annotation.textQuery() && (isFieldQuery(qryStr) ||
                    annotation.forceFieldsQuery()), annotation.textQuery(), false, IgniteQueryGenerator.getOptions(mtd)) : null;

                if (key != QueryLookupStrategy.Key.CREATE) {
                    return new IgniteRepositoryQuery(
                        metadata,
                        qry,
                        mtd,
                        factory,
                        getOrCreateCache(ignite, props, repoName, cacheName),
                        annotatedIgniteQry ? DynamicQueryConfig.fromQueryAnnotation(annotation) : null,
                        evaluationCtxProvider);
                }
            }

            if (key == QueryLookupStrategy.Key.USE_DECLARED_QUERY) {
                throw new IllegalStateException("To use QueryLookupStrategy.Key.USE_DECLARED_QUERY, " +
                    "pass a query string via org.apache.ignite.springdata22.repository.config.Query annotation.");
            }

            // No query was passed via Query annotation, so the query is generated from the method name.
            return new IgniteRepositoryQuery(
                metadata,
                IgniteQueryGenerator.generateSql(mtd, metadata),
                mtd,
                factory,
                getOrCreateCache(ignite, props, repoName, cacheName),
                DynamicQueryConfig.fromQueryAnnotation(annotation),
                evaluationCtxProvider);
        });
    }

    /** {@inheritDoc} */
    @Override protected RepositoryComposition.RepositoryFragments getRepositoryFragments(RepositoryMetadata metadata) {
        RepositoryComposition.RepositoryFragments fragments = RepositoryComposition.RepositoryFragments.empty();

        boolean isQryDslRepo = QuerydslUtils.QUERY_DSL_PRESENT &&
            QuerydslPredicateExecutor.class.isAssignableFrom(metadata.getRepositoryInterface());

        if (isQryDslRepo) {
            Object qryDslFragment = getTargetRepositoryViaReflection(QueryPredicateExecutorImpl.class,
                getOrCreateCache(ignite, props, repoName, cacheName), metadata);

            fragments = fragments.append(RepositoryFragment.implemented(qryDslFragment));
        }

        return fragments;
    }

    /**
     * Checks if string query should be executed as {@link SqlFieldsQuery}.
     * Statements starting with {@code SELECT *} are not treated as fields queries.
     *
     * @param qry Native query.
     * @return {@code True} if {@link SqlFieldsQuery} should be used to execute query.
     */
    public static boolean isFieldQuery(String qry) {
        String qryUpperCase = qry.toUpperCase();

        return isStatement(qryUpperCase) && !qryUpperCase.matches("^SELECT\\s+(?:\\w+\\.)?+\\*.*");
    }

    /**
     * @param qryUpperCase Query
     * @return {@code True} if the query is a SELECT, UPDATE, DELETE, MERGE or INSERT statement.
     */
    private static boolean isStatement(String qryUpperCase) {
        return qryUpperCase.matches("^\\s*SELECT\\b.*")
            || qryUpperCase.matches("^\\s*UPDATE\\b.*")
            || qryUpperCase.matches("^\\s*DELETE\\b.*")
            || qryUpperCase.matches("^\\s*MERGE\\b.*")
            || qryUpperCase.matches("^\\s*INSERT\\b.*");
    }

    /**
     * Returns repository configuration annotation.
     *
     * @param repoInterface Repository interface.
     * @return Repository configuration annotation.
     */
    static RepositoryConfig getRepositoryConfiguration(Class<?> repoInterface) {
        RepositoryConfig cfg = repoInterface.getAnnotation(RepositoryConfig.class);

        Assert.notNull(cfg, "Invalid configuration for repository " + repoInterface.getName() + ". " +
            RepositoryConfig.class.getName() + " annotation must be specified for each repository interface.");

        return cfg;
    }

    /**
     * Checks cache data region. An exception is thrown if the cache is created in the default data region
     * or in a data region with a different name.
     *
     * @param cache Cache.
     * @param expDataRegion Expected data region name.
     * @throws IllegalStateException If the cache data region differs from the expected one.
     */
    private static void checkCacheDataRegion(IgniteCache<Object, Object> cache, String expDataRegion) {
        String actualDataRegion = cache.getConfiguration(CacheConfiguration.class).getDataRegionName();

        if (F.isEmpty(actualDataRegion))
            throw new IllegalStateException(String.format("A custom region '%s' is declared for the cache '%s', " +
                "but the cache is already created in default data region. " +
                "Please, drop the cache and start Control Center again.", expDataRegion, cache.getName()));

        if (!expDataRegion.equals(actualDataRegion))
            throw new IllegalStateException(String.format("A custom region '%s' is declared for the cache '%s', " +
                "but the cache is already created in the data region '%s'. " +
                "Please, drop the cache and start Control Center again.",
                expDataRegion, cache.getName(), actualDataRegion));
    }

    /**
     * @param qry Query.
     * @return {@code True} if the query is CREATE TABLE.
     */
    private static boolean isCreateTableQuery(String qry) {
        return qry.startsWith("CREATE TABLE");
    }

    /**
     * Injects a data region name parameter to the "CREATE TABLE" query.
     *
     * @param qry Query.
     * @param dataRegionName Data region name.
     * @return Query with collected data region parameter.
     */
    private static String injectDataRegionToScript(String qry, String dataRegionName) {
        return qry.substring(0, qry.length() - 2) + ",data_region=" + dataRegionName + "\";";
    }

    /**
     * Returns existing cache associated with repository or creates a new one if cache doesn't exist.
     *
     * @param ignite Ignite instance.
     * @param props GCC repository properties.
     * @param repoName Repository name.
     * @param cacheName Cache name.
     * @return Cache to be used by repository.
     */
    static IgniteCacheProxy<Object, Object> getOrCreateCache(IgniteEx ignite,
        GccRepositoryProperties props,
        String repoName,
        String cacheName
    ) {
        GccRepositoryConfiguration cfg = props.configuration(cacheName);

        IgniteCache<Object, Object> cache = ignite.cache(cacheName);

        if (cache == null) {
            for (String qryString : cfg.getInitScript()) {
                if (cfg.hasCustomDataRegion() && isCreateTableQuery(qryString))
                    qryString = injectDataRegionToScript(qryString, cfg.getDataRegionName());

                ignite.context().query().querySqlFields(new SqlFieldsQuery(qryString), true);
            }
        }
        else if (cfg.hasCustomDataRegion()) {
            // The cache already exists, so make sure it was created in the declared data region.
            checkCacheDataRegion(cache, cfg.getDataRegionName());
        }

        cache = ignite.cache(cacheName);

        if (cache == null)
            throw new IllegalArgumentException("Failed to find cache '" + cacheName +
                "' for repository interface " + repoName);

        if (cfg.getCreateExpirationTimeout() != null) {
            ExpiryPolicy plc = CreatedExpiryPolicy.factoryOf(new Duration(TimeUnit.MILLISECONDS,
                cfg.getCreateExpirationTimeout())).create();

            cache = cache.withExpiryPolicy(plc);
        }

        if (cfg.getTouchExpirationTimeout() != null) {
            ExpiryPolicy plc = TouchedExpiryPolicy.factoryOf(new Duration(TimeUnit.MILLISECONDS,
                cfg.getTouchExpirationTimeout())).create();

            cache = cache.withExpiryPolicy(plc);
        }

        return new IgniteCacheProxyImpl<>(cache);
    }
}
