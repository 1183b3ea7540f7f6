/*
 * Registers a health contributor when the "ignite" health indicator is enabled. It builds one
 * GridHealthIndicator for each GccNodeProxy bean in the context, and the beans are passed in keyed
 * by bean name.
 */
package org.renvano.gmc.web.actuate.grid;

import java.util.Map;

import org.renvano.gmc.springdata.client.GccNodeProxy;
import org.springframework.boot.actuate.autoconfigure.health.CompositeHealthContributorConfiguration;
import org.springframework.boot.actuate.autoconfigure.health.ConditionalOnEnabledHealthIndicator;
import org.springframework.boot.actuate.health.HealthContributor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
@ConditionalOnEnabledHealthIndicator("ignite")
public class GridHealthContributorAutoConfiguration
    extends CompositeHealthContributorConfiguration< GridHealthIndicator, GccNodeProxy> {
    public GridHealthContributorAutoConfiguration() {
        // Each proxy bean is turned into its own indicator through this constructor reference.
        super(GridHealthIndicator::new);
    }

    @Bean
    @ConditionalOnMissingBean(name = {"gridHealthIndicator", "gridHealthContributor"})
    public HealthContributor gridHealthIndicator(Map<String, GccNodeProxy> ignites) {
        // One proxy yields its indicator directly, and several yield a composite keyed by bean
        // name.
        return createContributor(ignites);
    }

}
