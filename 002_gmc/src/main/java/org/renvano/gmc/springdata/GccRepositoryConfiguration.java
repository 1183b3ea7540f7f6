package org.renvano.gmc.springdata;

import java.util.Collections;
import java.util.List;

import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * A configuration of a repository used to initialize a cache.
 */
public class GccRepositoryConfiguration {
    /** Script to initialize cache. */
    private List<String> initScript = Collections.emptyList();

    /** Expiration timeout for cache entry creation. */
    private Long createExpirationTimeout;

    /** Expiration timeout for cache entry access. */
    private Long touchExpirationTimeout;

    /** Cache data region name. */
    private String dataRegionName;

    /**
     * @return Script to initialize cache.
     */
    public List<String> getInitScript() {
        return initScript;
    }

    /**
     * @param initScript Script to initialize cache.
     */
    public void setInitScript(List<String> initScript) {
        this.initScript = initScript;
    }

    /**
     * @return Expiration timeout for cache entry creation.
     */
    public Long getCreateExpirationTimeout() {
        return createExpirationTimeout;
    }

    /**
     * @param createExpirationTimeout Expiration timeout for cache entry creation.
     */
    public void setCreateExpirationTimeout(Long createExpirationTimeout) {
        this.createExpirationTimeout = createExpirationTimeout;
    }

    /**
     * @return Expiration timeout for cache entry access.
     */
    public Long getTouchExpirationTimeout() {
        return touchExpirationTimeout;
    }

    /**
     * @param updateExpirationTimeout Expiration timeout for cache entry access.
     */
    public void setTouchExpirationTimeout(Long updateExpirationTimeout) {
        this.touchExpirationTimeout = updateExpirationTimeout;
    }

    /**
     * @return Cache data region name.
     */
    public String getDataRegionName() {
        return dataRegionName;
    }

    /**
     * @param dataRegionName Cache data region name.
     */
    public void setDataRegionName(String dataRegionName) {
        this.dataRegionName = dataRegionName;
    }

    /**
     * @return {@code True} if cache regoin is declared
     */
    public boolean hasCustomDataRegion() {
        return !F.isEmpty(dataRegionName);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GccRepositoryConfiguration.class, this);
    }
}
