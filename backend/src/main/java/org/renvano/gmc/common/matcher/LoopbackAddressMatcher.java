package org.renvano.gmc.common.matcher;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Matches only requests originated from localhost address
 */
public class LoopbackAddressMatcher implements RequestMatcher {
    @Override
    public boolean matches(final HttpServletRequest req) {
        return parseAddress(req.getRemoteAddr()).isLoopbackAddress();
    }

    private InetAddress parseAddress(String addr) {
        try {
            return InetAddress.getByName(addr);
        }
        catch (UnknownHostException ex) {
            // An unparsable remote address raises an unchecked exception instead of returning
            // false.
            throw new IllegalArgumentException("Failed to parse address" + addr, ex);
        }
    }
}
