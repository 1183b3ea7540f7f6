/*
 * Adapts YAML files to Spring property sources: createPropertySource flattens the resource into
 * Properties through loadYamlIntoProperties and wraps them under a source name. When the file is
 * missing, the load step rethrows the underlying FileNotFoundException instead of the wrapping
 * IllegalStateException, so callers can tell a missing file apart from other load failures.
 */
package org.renvano.gmc.common;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.internal.util.typedef.X;
import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;

/**
 * Property source factory for YAML properties configuration files.
 */
public class YamlPropertySourceFactory implements PropertySourceFactory {

    /** {@inheritDoc} */
    @Override public PropertySource<?> createPropertySource(
        String name,
        EncodedResource rsrc)
        throws IOException {
        final Properties propsFromYaml = loadYamlIntoProperties(rsrc);

        // A null or empty name falls back to the resource's file name, so a resource named
        // repositories.yml becomes the source name.
        final String srcName = F.isEmpty(name) ? rsrc.getResource().getFilename() : name;

        return new PropertiesPropertySource(srcName, propsFromYaml);
    }

    /**
     * @param rsrc Resources that needs loading.
     */
    private Properties loadYamlIntoProperties(final EncodedResource rsrc)
        throws FileNotFoundException {
        try {
            YamlPropertiesFactoryBean fct = new YamlPropertiesFactoryBean();
            fct.setResources(new Resource[] {rsrc.getResource()});
            // Parses the YAML now, so a missing or unreadable file fails inside this try block and
            // reaches the catch below.
            fct.afterPropertiesSet();

            return fct.getObject();
        }
        catch (IllegalStateException e) {
            // Looks through the exception's cause chain for a FileNotFoundException; when none is
            // found, the original IllegalStateException is rethrown unchanged.
            FileNotFoundException fe = X.cause(e, FileNotFoundException.class);

            if (fe != null)
                throw fe;

            throw e;
        }
    }
}
