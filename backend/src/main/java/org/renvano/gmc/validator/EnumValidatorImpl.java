/*
 * A Bean Validation check that a string equals the name of one of the enum constants named by the
 * EnumValidator annotation. initialize fills the name list once, and isValid compares against it.
 */
package org.renvano.gmc.validator;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.annotation.EnumValidator;

@Slf4j
public class EnumValidatorImpl implements ConstraintValidator<EnumValidator, String> {
    private final List<String> valList = new ArrayList<>();

    @Override
    public boolean isValid(String val, ConstraintValidatorContext ctx) {
        // Matching is exact and case-sensitive against Enum.name(), so for a constant RED the
        // string "red" fails. A null value also fails, because no name is null.
        if (valList.contains(val)) {
            return true;
        }

        log.error("{} is not among ENUM values {}}", val, valList);
        return false;
    }

    @Override
    public void initialize(EnumValidator constraintAnnotation) {
        Enum<?>[] enumValArr = constraintAnnotation.enumClazz().getEnumConstants();

        for (Enum<?> enumVal : enumValArr) {
            valList.add(enumVal.name());
        }
    }
}
