package org.renvano.gmc.utils.messaging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for type mapping. Indicates which system message type
 * the annotated {@link SystemMessageHandler} {@code class} or {@code method} supports.
 *
 * @see SystemMessageHandler
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface SystemMessageMapping {
    /**
     * The system message types.
     */
    String[] value() default {};
}
