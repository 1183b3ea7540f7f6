/*
 * Reads Spring bean definitions into a registry with XSD validation. It accepts either a "file:"
 * or "classpath:" resource location or the XML text itself. AbstractGridConfiguration uses it to
 * load Ignite configuration beans into its application context.
 */
package org.renvano.gmc.db;

import java.io.StringReader;

import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.xml.sax.InputSource;

public class IgniteXmlBeanDefinitionReader extends XmlBeanDefinitionReader {
    /**
     * @param registry Bean definition registry.
     */
    public IgniteXmlBeanDefinitionReader(BeanDefinitionRegistry registry) {
        super(registry);

        // Fixes validation to XSD instead of letting the reader detect the mode.
        setValidationMode(VALIDATION_XSD);
    }

    /** Locations without a "file:" or "classpath:" prefix are read as inline XML content. */
    @Override public int loadBeanDefinitions(String location) throws BeanDefinitionStoreException {
        if (location.startsWith("file:") || location.startsWith("classpath:"))
            return super.loadBeanDefinitions(location);

        // Any other string is parsed as XML text. For example, "<beans>…</beans>" loads directly,
        // while a bare "ignite-config.xml" is not treated as a path.
        return loadBeanDefinitions(new InputSource(new StringReader(location)));
    }
}
