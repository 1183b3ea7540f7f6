package org.renvano.gmc.web.socket;

import java.util.List;
import java.util.Map;

import org.springframework.lang.Nullable;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.converter.DefaultContentTypeResolver;
import org.springframework.messaging.support.NativeMessageHeaderAccessor;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;

/**
 * Content type resolver that also reads the native STOMP {@code content-type} header, so that messages sent with
 * native headers only (e.g. {@code Utils.HEADERS_WITH_APPLICATION_OCTET_STREAM_CONTENT_TYPE}) pick the right converter.
 */
public class CustomContentTypeResolver extends DefaultContentTypeResolver {
    /** Native STOMP content type header. */
    private static final String NATIVE_CONTENT_TYPE = "content-type";

    /** {@inheritDoc} */
    @Override @Nullable public MimeType resolve(@Nullable MessageHeaders headers) {
        MimeType mimeType = super.resolve(headers);

        if (mimeType != null || headers == null)
            return mimeType;

        @SuppressWarnings("unchecked")
        Map<String, List<String>> nativeHeaders =
            headers.get(NativeMessageHeaderAccessor.NATIVE_HEADERS, Map.class);

        if (nativeHeaders == null)
            return null;

        List<String> values = nativeHeaders.get(NATIVE_CONTENT_TYPE);

        return CollectionUtils.isEmpty(values) ? null : MimeTypeUtils.parseMimeType(values.get(0));
    }
}
