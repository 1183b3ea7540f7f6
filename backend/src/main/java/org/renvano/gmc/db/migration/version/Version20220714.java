/*
 * Rewrites every entry of the TeamMember cache in place through the inherited tableMigration,
 * keeping each key and rebuilding each value so that its authorities field holds a fresh HashSet.
 * The value is deserialized only to read the current authorities; the rest of the stored binary
 * object passes through unchanged.
 */
package org.renvano.gmc.db.migration.version;

import java.util.HashSet;

import javax.cache.Cache;

import org.renvano.gmc.dto.team.TeamMember;
import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Update authorities in team.
 */
@Component
public class Version20220714 extends CacheSchemaMigration {
    /** {@inheritDoc} */
    @Override public String description() {
        return "Update authorities in team.";
    }

    /**
     * @param usersIgnite Production database connection proxy.
     * @param cacheProvider Caches' proxies factory.
     */
    public Version20220714(@Qualifier("USERS_IGNITE") GccProxy usersIgnite, GccCacheProxyFactory cacheProvider) {
        super(usersIgnite, cacheProvider);
    }

    /** {@inheritDoc} */
    @Override public void up() {
        tableMigration(
            ignite,
            "TeamMember",
            Cache.Entry::getKey,
            entry -> {
                // Deserialization is needed only to read authorities as a Java collection; the
                // entry's other fields are never read here.
                TeamMember v = entry.getValue().deserialize();

                // The builder starts from the stored binary value, so only authorities is
                // replaced.
                return entry.getValue().toBuilder()
                    .setField("authorities", new HashSet<>(v.getAuthorities()))
                    .build();
            }
        );
    }
}
