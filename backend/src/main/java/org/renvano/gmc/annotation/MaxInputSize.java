package org.renvano.gmc.annotation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;
import jakarta.validation.constraints.Size;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import static org.renvano.gmc.utils.ConstraintConstants.MAX_INPUT_FIELD_VALUE_SIZE;

/** The annotated string must not be longer than {@link org.renvano.gmc.utils.ConstraintConstants#MAX_INPUT_FIELD_VALUE_SIZE}. */
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.RECORD_COMPONENT, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = {})
@Size(max = MAX_INPUT_FIELD_VALUE_SIZE)
public @interface MaxInputSize {
    /** Error message. */
    String message() default "size must be at most " + MAX_INPUT_FIELD_VALUE_SIZE;

    /** Validation groups. */
    Class<?>[] groups() default {};

    /** Payload. */
    Class<? extends Payload>[] payload() default {};
}
