package org.renvano.gmc.config;

import java.io.StringReader;

import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.xml.sax.InputSource;

/**
 * Custom bean definition reader that allows to use ignite configurations in xml format.
 */
public class IgniteXmlBeanDefinitionReader extends XmlBeanDefinitionReader {
    /**
     * @param registry Registry for current bean.
     */
    public IgniteXmlBeanDefinitionReader(BeanDefinitionRegistry registry) {
        super(registry);

        setValidationMode(VALIDATION_XSD);
    }

    /**
     * Locations without "file:" or "classpath:" prefix are treated as inline XML content.
     */
    @Override public int loadBeanDefinitions(String loc)
        throws BeanDefinitionStoreException {
        if (loc.startsWith("file:") || loc.startsWith("classpath:"))
            return super.loadBeanDefinitions(loc);

        return loadBeanDefinitions(new InputSource(new StringReader(loc)));
    }
}
