package org.renvano.gmc.cluster.controller;

import org.renvano.gmc.dto.Base64Token;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * Reads the {@link Base64Token} path variable of {@link ClusterController} (a direct converter, so the conversion
 * does not fall to Spring Data's domain class converter).
 */
@Component
public class StringToBase64TokenConverter implements Converter<String, Base64Token> {
    /** {@inheritDoc} */
    @Override public Base64Token convert(String src) {
        return new Base64Token(src);
    }
}
