package org.renvano.gmc.springdata;

import java.util.Optional;

import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.springdata.repository.config.DynamicQueryConfig;
import org.apache.ignite.springdata.repository.config.Query;
import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.apache.ignite.springdata.repository.query.IgniteCustomConversions;
import org.apache.ignite.springdata.repository.query.IgniteQuery;
import org.apache.ignite.springdata.repository.query.IgniteQueryGenerator;
import org.apache.ignite.springdata.repository.query.IgniteRepositoryQuery;
import org.renvano.gmc.springcache.config.CacheProperties;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.renvano.gmc.springdata.query.QueryPredicateExecutorImpl;
import org.springframework.beans.factory.config.BeanExpressionContext;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.expression.StandardBeanExpressionResolver;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.data.convert.CustomConversions;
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
public class GccRepositoryFactory<R> extends RepositoryFactorySupport {
    /** Spring expressions resolver. */
    private final StandardBeanExpressionResolver resolver = new StandardBeanExpressionResolver();

    /** Bean expression context. */
    private final BeanExpressionContext beanExpressionCtx;

    /** Apache Ignite instance. */
    private final GccProxy ignite;

    /** Factory of repository caches. */
    private final GccCacheProxyFactory cacheProxyFactory;

    /** Max count of rows a QueryDSL query returns. */
    private final long maxQryCnt;

    /** Conversion service for query results. */
    private final ConversionService conversionSrvc;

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
    public GccRepositoryFactory(ApplicationContext ctx, Class<? extends R> repoInterface) {
        beanExpressionCtx = new BeanExpressionContext(new DefaultListableBeanFactory(ctx.getAutowireCapableBeanFactory()),
            null);

        RepositoryConfig cfg = getRepositoryConfiguration(repoInterface);

        String igniteInstanceName = evaluateExpression(cfg.igniteInstance());

        Assert.hasText(igniteInstanceName, "Invalid configuration for repository " +
            repoInterface.getName() + ". Set a igniteInstance of an Apache Ignite cache using " +
            RepositoryConfig.class.getName() + " annotation to map this repository to the underlying cache.");

        ignite = (GccProxy)ctx.getBean(igniteInstanceName);

        cacheProxyFactory = ctx.getBean(GccCacheProxyFactory.class);

        maxQryCnt = ctx.getBean(CacheProperties.class).getMaxQueryCount();

        DefaultConversionService convSrvc = new DefaultConversionService();
        ctx.getBeanProvider(CustomConversions.class).getIfAvailable(IgniteCustomConversions::new)
            .registerConvertersIn(convSrvc);
        conversionSrvc = convSrvc;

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
     * @see #getOrCreateCache(GccCacheProxyFactory, GccProxy, String, String)
     */
    @Override protected Object getTargetRepository(RepositoryInformation metadata) {
        Object repo = getTargetRepositoryViaReflection(metadata, ignite, getOrCreateCache(
            cacheProxyFactory,
            ignite,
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
                    annotation.forceFieldsQuery()), annotation.textQuery(), false, true, IgniteQueryGenerator.getOptions(mtd)) : null;

                if (key != QueryLookupStrategy.Key.CREATE) {
                    return new IgniteRepositoryQuery(
                        metadata,
                        qry,
                        mtd,
                        factory,
                        getOrCreateCache(cacheProxyFactory, ignite, repoName, cacheName),
                        annotatedIgniteQry ? DynamicQueryConfig.fromQueryAnnotation(annotation) : null,
                        evaluationCtxProvider,
                        conversionSrvc);
                }
            }

            if (key == QueryLookupStrategy.Key.USE_DECLARED_QUERY) {
                throw new IllegalStateException("To use QueryLookupStrategy.Key.USE_DECLARED_QUERY, " +
                    "pass a query string via org.apache.ignite.springdata.repository.config.Query annotation.");
            }

            // No query was passed via Query annotation, so the query is generated from the method name.
            return new IgniteRepositoryQuery(
                metadata,
                IgniteQueryGenerator.generateSql(mtd, metadata),
                mtd,
                factory,
                getOrCreateCache(cacheProxyFactory, ignite, repoName, cacheName),
                DynamicQueryConfig.fromQueryAnnotation(annotation),
                evaluationCtxProvider,
                conversionSrvc);
        });
    }

    /** {@inheritDoc} */
    @Override protected RepositoryComposition.RepositoryFragments getRepositoryFragments(RepositoryMetadata metadata) {
        RepositoryComposition.RepositoryFragments fragments = RepositoryComposition.RepositoryFragments.empty();

        boolean isQryDslRepo = QuerydslUtils.QUERY_DSL_PRESENT &&
            QuerydslPredicateExecutor.class.isAssignableFrom(metadata.getRepositoryInterface());

        if (isQryDslRepo) {
            Object qryDslFragment = new QueryPredicateExecutorImpl<>(
                getOrCreateCache(cacheProxyFactory, ignite, repoName, cacheName), metadata, maxQryCnt);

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
     * Returns existing cache associated with repository or creates a new one if cache doesn't exist.
     *
     * @param cacheProxyFactory Factory creating caches from the repository configuration.
     * @param ignite Ignite instance.
     * @param repoName Repository name.
     * @param cacheName Cache name.
     * @return Cache to be used by repository.
     */
    static GccCacheProxy<Object, Object> getOrCreateCache(GccCacheProxyFactory cacheProxyFactory,
        GccProxy ignite,
        String repoName,
        String cacheName
    ) {
        GccCacheProxy<Object, Object> cache = cacheProxyFactory.getOrCreateCache(ignite, cacheName);

        if (cache == null)
            throw new IllegalArgumentException("Failed to find cache '" + cacheName +
                "' for repository interface " + repoName);

        return cache;
    }
}
