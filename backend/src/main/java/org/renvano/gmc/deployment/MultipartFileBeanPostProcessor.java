/*
 * Adjusts Spring Boot's multipart upload limits as each bean finishes initialising. When the
 * MultipartProperties bean passes through, its request size limit is tied to the per-file limit.
 * If no max-file-size property is configured, both limits fall back to 100 MB. Every bean,
 * including that one, is returned as the same object.
 */
package org.renvano.gmc.deployment;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.web.servlet.MultipartProperties;
import org.springframework.stereotype.Component;
import org.springframework.util.unit.DataSize;

@RequiredArgsConstructor
@Component
public class MultipartFileBeanPostProcessor implements BeanPostProcessor {
    private static final DataSize DEFAULT_UPLOAD_FILE_SIZE_LIMIT = DataSize.ofMegabytes(100);
    /**
     * The SpEL default of null lets the code below tell an absent property apart from a configured
     * size.
     */
    @Value("${spring.servlet.multipart.max-file-size:#{null}}")
    private DataSize maxFileSize;

    /** {@inheritDoc} */
    @Override public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof MultipartProperties) {
            MultipartProperties props = (MultipartProperties)bean;

            // Example: with max-file-size=20MB the request limit also becomes 20 MB, and the file
            // limit keeps its bound value.
            if (maxFileSize == null) {
                props.setMaxFileSize(DEFAULT_UPLOAD_FILE_SIZE_LIMIT);
                props.setMaxRequestSize(DEFAULT_UPLOAD_FILE_SIZE_LIMIT);
            }
            else
                props.setMaxRequestSize(maxFileSize);
        }
        return bean;
    }
}
