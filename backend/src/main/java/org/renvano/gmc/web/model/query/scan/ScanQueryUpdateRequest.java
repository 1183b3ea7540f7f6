/*
 * Body for changing a scan query. It adds a cache to scan, an optional node, a partition and
 * key/value regex filters to the inherited name. Each setter returns this, so calls can chain
 * after setName. ScanQueryCreateRequest extends this class with an id.
 */
package org.renvano.gmc.web.model.query.scan;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.web.model.query.QueryUpdateRequest;

/**
 * Query update request.
 */
public class ScanQueryUpdateRequest extends QueryUpdateRequest<ScanQueryUpdateRequest> {
    /** Cache name query is performed on. */
    @NotNull
    private String cacheName;

    /** Consistent node's id query runs on. */
    @Size(min = 1)
    private String nodeConsistentId;

    /** Partition to scan. */
    @PositiveOrZero
    private Integer partition;

    /** Regular expression to filter keys with. */
    @Size(min = 1)
    private String keyFilterRegex;

    /** Regular expression to filter values with. */
    @Size(min = 1)
    private String valueFilterRegex;

    public String getCacheName() {
        return cacheName;
    }

    public ScanQueryUpdateRequest setCacheName(String cacheName) {
        this.cacheName = cacheName;

        return this;
    }

    public String getNodeConsistentId() {
        return nodeConsistentId;
    }

    public ScanQueryUpdateRequest setNodeConsistentId(String nodeConsistentId) {
        this.nodeConsistentId = nodeConsistentId;

        return this;
    }

    public Integer getPartition() {
        return partition;
    }

    public ScanQueryUpdateRequest setPartition(Integer partition) {
        this.partition = partition;

        return this;
    }

    /**
     * The regex text is only stored here, not compiled. Null passes validation and "" fails.
     */
    public String getKeyFilterRegex() {
        return keyFilterRegex;
    }

    public ScanQueryUpdateRequest setKeyFilterRegex(String keyFilterRegex) {
        this.keyFilterRegex = keyFilterRegex;

        return this;
    }

    public String getValueFilterRegex() {
        return valueFilterRegex;
    }

    /**
     * Follows the same null and empty rule as the key filter.
     */
    public ScanQueryUpdateRequest setValueFilterRegex(String valueFilterRegex) {
        this.valueFilterRegex = valueFilterRegex;

        return this;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return S.toString(ScanQueryUpdateRequest.class, this);
    }
}
