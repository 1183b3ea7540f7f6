package org.renvano.gmc.common;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.internal.util.typedef.X;
import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.PropertySourceFactory;

/** Class for specifying resource for properties source as YAML format.
 * To specify YAML use @PropertySource(value = "classpath:configs/my-propertyies.yml", factory = YamlPropertySourceFactory.class)
 */
public class YamlPropertySourceFactory implements PropertySourceFactory {
    /** Allow to map list of YAML files. */
    String CLASSPATH_ALL_URL_PREFIX = "classpath*:";

    /**
     * Delegates EncodedResource for later YamlPropertiesFactoryBean processing
     *
     * @param name - the name of the property source. Can be {@code null} in which case the
     *   factory implementation will obtain the name from the underlying resource.
     * @param rsrc - the resource (potentially encoded) to create a property source for.
     */
    @Override
    public PropertySource<?> createPropertySource(String name, EncodedResource rsrc) throws IOException {
        Properties propsFromYaml = loadYamlIntoProperties(rsrc);
        String srcName = StringUtils.isEmpty(name) ? rsrc.getResource().getFilename() : name;

        return new PropertiesPropertySource(srcName, propsFromYaml);
    }

    /**
     * Delegates {@code EncodedResource} for later processing in {@code YamlPropertiesFactoryBean}.
     */
    private Properties loadYamlIntoProperties(EncodedResource rsrc) throws IOException {
        try {
            YamlPropertiesFactoryBean factory = new YamlPropertiesFactoryBean();

            if (rsrc.getResource() instanceof ClassPathResource) {
                String path = CLASSPATH_ALL_URL_PREFIX + ((ClassPathResource) rsrc.getResource()).getPath();

                factory.setResources(new PathMatchingResourcePatternResolver().getResources(path));
            }
            else
                factory.setResources(rsrc.getResource());

            factory.afterPropertiesSet();

            return Optional.ofNullable(factory.getObject()).orElseGet(Properties::new);
        }
        catch (IllegalStateException e) {
            FileNotFoundException fe = X.cause(e, FileNotFoundException.class);

            if (fe != null)
                throw fe;

            throw e;
        }
    }
}
