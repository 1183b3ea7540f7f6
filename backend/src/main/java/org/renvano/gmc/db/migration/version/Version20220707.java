/*
 * Deletes from the license cache every entry whose value cannot be parsed as an XML License or
 * whose license type is not ENT, keeping only readable ENT licenses. A scan query cursor walks the
 * whole cache, and each removal goes through the same proxy that is being iterated.
 */
package org.renvano.gmc.db.migration.version;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.util.UUID;

import javax.cache.Cache;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.dto.license.License;
import org.renvano.gmc.dto.license.LicenseType;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Reorganize license storage: keep only readable enterprise licenses.
 */
@Component
@Slf4j
public class Version20220707 extends AbstractMigration {
    /** Xml mapper. */
    private static final XmlMapper XML_MAPPER = new XmlMapper();

    /**
     * @param usersIgnite Cluster connection proxy.
     */
    protected Version20220707(@Qualifier("USERS_IGNITE") GccProxy usersIgnite) {
        super(usersIgnite);
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Reorganize license storage.";
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // Keep-binary mode stops Ignite from turning stored objects into classes on read, and each
        // value is then used as an XML string.
        GccCacheProxy<UUID, String> licenses = ignite.<UUID, String>cache("LicenseCache").withKeepBinary();

        // Try-with-resources closes the cursor even if parsing or a removal throws partway through
        // the scan.
        try (QueryCursor<Cache.Entry<UUID, String>> cur = licenses.query(new ScanQuery<>())) {
            for (Cache.Entry<UUID, String> entry : cur) {
                String xmlLic = entry.getValue();

                License lic = null;

                try {
                    // Any failure here, including an Error, is caught and leaves lic null.
                    lic = XML_MAPPER.readValue(xmlLic, License.class);
                } catch (Throwable ignored) {
                    // Unreadable license is removed below.
                }

                // A null result and any type other than ENT both lead to removal, so a missing or
                // malformed value deletes its entry too.
                if (lic == null || lic.getType() != LicenseType.ENT)
                    licenses.remove(entry.getKey());
            }
        }
    }
}
