package org.renvano.gmc.annotation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.renvano.gmc.validator.EnumValidatorImpl;

/** The annotated string must be the name of a constant of {@link #enumClazz()}. */
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.RECORD_COMPONENT, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = EnumValidatorImpl.class)
public @interface EnumValidator {
    /** Enum whose constant names are allowed. */
    Class<? extends Enum<?>> enumClazz();

    /** Error message. */
    String message() default "must be any of enum {enumClazz}";

    /** Validation groups. */
    Class<?>[] groups() default {};

    /** Payload. */
    Class<? extends Payload>[] payload() default {};
}
