/*
 * Rewrites the web sessions in GccSessionCache so that the authorities in each stored Spring
 * Security authentication token match those of its deserialized Account principal. Sessions are
 * scanned in binary form, and the attribute map is read from sesAttrs or otherwise from
 * sessionAttrs. The SPRING_SECURITY_CONTEXT entry is rebuilt with a new authentication, and the
 * updated session is queued in a BufferedCacheWriter ordered by session id. Sessions without
 * attributes, context or authentication are left untouched, and any exception while processing a
 * session removes that session from the cache.
 */
package org.renvano.gmc.db.migration.version;

import java.util.Comparator;
import java.util.Map;

import javax.cache.Cache;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.db.migration.BufferedCacheWriter;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/** Replaces authorities of the authentication in SPRING_SECURITY_CONTEXT of web sessions. */
@Slf4j
@Component
public class Version20220531 extends AbstractMigration {
    /** @param ignite Ignite client. */
    protected Version20220531(@Qualifier("USERS_IGNITE") GccProxy ignite) {
        super(ignite);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // The keep-binary view lets sessions be rebuilt field by field without deserializing whole
        // session objects.
        GccCacheProxy<String, BinaryObject> cache = ignite.<String, BinaryObject>cache("GccSessionCache").withKeepBinary();

        try (
            QueryCursor<Cache.Entry<String, BinaryObject>> cur = cache.query(new ScanQuery<>());
            BufferedCacheWriter<String, BinaryObject> buf = new BufferedCacheWriter<>(cache, Comparator.naturalOrder())
        ) {
            for (Cache.Entry<String, BinaryObject> entry : cur) {
                try {
                    BinaryObject val = entry.getValue();

                    // The same field name is used when the map is written back, so each session
                    // keeps its own field name.
                    String atrsField = val.hasField("sesAttrs")
                        ? "sesAttrs"
                        : "sessionAttrs";

                    Map<String, BinaryObject> sesAttrs = val.field(atrsField);

                    if (sesAttrs != null) {
                        BinaryObject ctx = sesAttrs.get("SPRING_SECURITY_CONTEXT");

                        if (ctx != null) {
                            BinaryObject token = ctx.field("authentication");

                            if (token != null) {
                                BinaryObject principal = token.field("principal");

                                // Only the principal is deserialized; a null principal, or one
                                // that is not an Account, throws and sends the session to the
                                // removal branch.
                                Account acc = principal.deserialize();

                                // Replace token authorities with the ones of the deserialized account.
                                BinaryObject newCtx = ctx.toBuilder()
                                    .setField("authentication", token.toBuilder()
                                        .setField("authorities", acc.getAuthorities())
                                        .build())
                                    .build();

                                // The map read from the session is changed in place and then set
                                // back into the session value below.
                                sesAttrs.put("SPRING_SECURITY_CONTEXT", newCtx);

                                BinaryObject newVal = entry.getValue().toBuilder()
                                    .setField(atrsField, sesAttrs)
                                    .build();

                                // The session id key is unchanged; only the rebuilt value is
                                // queued.
                                buf.put(entry.getKey(), newVal);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // The catch covers only the current entry, so one broken session does not stop
                    // the scan; it is removed from the cache directly, not through the buffer.
                    log.info("Detected broken web session, removed [sesId={}, error=\"{}\"]", entry.getKey(), e.getMessage());

                    cache.remove(entry.getKey());
                }
            }
        }
    }

    /** {@inheritDoc}*/
    @Override public String description() {
        return "Replace authorities in web sessions.";
    }
}
