/*
 * Accepts null, the empty string, or any string java.net.URI can parse, including relative forms;
 * only syntax errors such as an unescaped space cause rejection.
 */
package org.renvano.gmc.validator;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.renvano.gmc.annotation.URL;

public class URLValidator implements ConstraintValidator<URL, String> {
    @Override
    public boolean isValid(String val, ConstraintValidatorContext ctx) {
        // StringUtils.isEmpty treats null and "" alike, so both pass.
        if (StringUtils.isEmpty(val)) {
            return true;
        }

        try {
            new URI(val);
        } catch (URISyntaxException e) {
            return false;
        }

        return true;
    }
}
