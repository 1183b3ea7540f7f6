package org.renvano.gmc.dto.query;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Scan Query model.
 *
 */
public class ScanQuery extends Query<ScanQuery> {
    /** Cache name. */
    private String cacheName;

    /** Node consistentId. */
    private String nodeConsistentId;

    private Integer partition;

    private String keyFilterRegex;

    private String valueFilterRegex;

    /**
     * Get cache name.
     */
    public String getCacheName() {
        return cacheName;
    }

    /**
     * Set cache name.
     *
     * @param cacheName Cache name.
     */
    public ScanQuery setCacheName(String cacheName) {
        this.cacheName = cacheName;
        return this;
    }

    /**
     * @return Node consistentId.
     */
    public String getNodeConsistentId() {
        return nodeConsistentId;
    }

    /**
     * @param nodeConsistentId Node consistentId.
     * @return {@code this} for chaining.
     */
    public ScanQuery setNodeConsistentId(String nodeConsistentId) {
        this.nodeConsistentId = nodeConsistentId;
        return this;
    }

    /**
     * @return Partition.
     */
    public Integer getPartition() {
        return partition;
    }

    /**
     * @param partition Partition.
     * @return {@code this} for chaining.
     */
    public ScanQuery setPartition(Integer partition) {
        this.partition = partition;
        return this;
    }

    /**
     * @return Key filter regex.
     */
    public String getKeyFilterRegex() {
        return keyFilterRegex;
    }

    /**
     * @param keyFilterRegex Key filter regex.
     * @return {@code this} for chaining.
     */
    public ScanQuery setKeyFilterRegex(String keyFilterRegex) {
        this.keyFilterRegex = keyFilterRegex;
        return this;
    }

    /**
     * @return Value filter regex.
     */
    public String getValueFilterRegex() {
        return valueFilterRegex;
    }

    /**
     * @param valueFilterRegex Value filter regex.
     * @return {@code this} for chaining.
     */
    public ScanQuery setValueFilterRegex(String valueFilterRegex) {
        this.valueFilterRegex = valueFilterRegex;
        return this;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(ScanQuery.class, this, super.toString());
    }
}
