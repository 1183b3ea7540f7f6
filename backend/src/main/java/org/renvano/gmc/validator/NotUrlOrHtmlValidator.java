/*
 * Accepts a string only if it is empty, a relative URI, or text that cannot be parsed as a URI and
 * contains no HTML tags.
 */
package org.renvano.gmc.validator;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.renvano.gmc.annotation.NotUrlOrHtml;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public class NotUrlOrHtmlValidator implements ConstraintValidator<NotUrlOrHtml, String> {
    @Override
    public boolean isValid(String val, ConstraintValidatorContext ctx) {
        if (StringUtils.isEmpty(val)) {
            return true;
        }

        try {
            URI uri = new URI(val);
            return !uri.isAbsolute();
        } catch (URISyntaxException e) {
            // Not a URI: accept only text that contains no HTML markup.
            Jsoup.parse(val);
            return Jsoup.isValid(val, Safelist.none());
        }
    }
}
