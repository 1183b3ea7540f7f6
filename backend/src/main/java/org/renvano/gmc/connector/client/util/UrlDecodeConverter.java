/*
 * Spring component that percent-decodes a string as UTF-8 before parsing it as a URL, so encoded
 * text converts to a URL.
 */
package org.renvano.gmc.connector.client.util;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class UrlDecodeConverter implements Converter<String, URL> {
    @Override
    public URL convert(String url) {
        try {
            // URLDecoder also turns '+' into a space. Decoding happens before parsing, so encoded
            // separators act as real URL syntax.
            return new URL(URLDecoder.decode(url, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Bad percent escapes, malformed URLs and null input are all rethrown as
            // IllegalArgumentException with the original as the cause.
            throw new IllegalArgumentException(e);
        }
    }
}
