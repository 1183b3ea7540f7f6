package org.renvano.gmc.springdata;

import java.io.Serializable;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.core.support.RepositoryFactoryBeanSupport;
import org.springframework.data.repository.core.support.RepositoryFactorySupport;

/**
 * {@link org.springframework.beans.factory.FactoryBean} to create an {@link GccRepositoryFactory} instance.
 */
public class GccRepositoryFactoryBean<T extends Repository<V, K>, V, K extends Serializable>
    extends RepositoryFactoryBeanSupport<T, V, K> implements ApplicationContextAware {
    /** Spring Application Context. */
    private ApplicationContext ctx;

    /**
     * Creates a new {@link GccRepositoryFactoryBean} for the given repository interface.
     *
     * @param repoItf must not be {@literal null}.
     */
    protected GccRepositoryFactoryBean(Class<? extends T> repoItf) {
        super(repoItf);
    }


    /** {@inheritDoc} */
    @Override public void setApplicationContext(ApplicationContext ctx) throws BeansException {
        this.ctx = ctx;
    }

    /** {@inheritDoc} */
    @Override protected RepositoryFactorySupport createRepositoryFactory() {
        return new GccRepositoryFactory<>(ctx, getObjectType());
    }
}
