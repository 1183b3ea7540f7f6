package org.renvano.gmc.annotation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.renvano.gmc.validator.NotUrlOrHtmlValidator;

/** The annotated string must be neither an absolute URL nor contain HTML markup. */
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.RECORD_COMPONENT, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = NotUrlOrHtmlValidator.class)
public @interface NotUrlOrHtml {
    /** Error message. */
    String message() default "must not be a URL or contain HTML";

    /** Validation groups. */
    Class<?>[] groups() default {};

    /** Payload. */
    Class<? extends Payload>[] payload() default {};
}
