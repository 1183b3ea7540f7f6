/*
 * Rewrites stored alerts, workspaces and the trigger context table so that they refer to metrics
 * by string template instead of by old per-cluster numeric metric ID. up() first loads attached
 * cluster IDs, opens the binary metric caches and builds a per-cluster map from hashed cache and
 * group names to the names. It then recreates TriggerContext, rewrites alerts, then rewrites
 * workspace widgets, and finally clears the shared maps. Old metric descriptions are read from
 * MetricDescriptionCache through a bounded local map keyed by old metric ID, which the alert step
 * fills and the workspace step reads first. After a successful run the old metric caches are
 * destroyed.
 */
package org.renvano.gmc.db.migration.version;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.cache.Cache;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.IgniteBinary;
import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.binary.BinaryObjectBuilder;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.internal.binary.BinaryEnumObjectImpl;
import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.internal.util.typedef.internal.CU;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.apache.ignite.internal.util.typedef.internal.U;
import org.renvano.control.agent.dto.metric.MetricType;
import org.renvano.gmc.common.Utils;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.db.migration.BufferedCacheWriter;
import org.renvano.gmc.dto.AttachedCluster;
import org.renvano.gmc.dto.metric.MetricDescriptionKey;
import org.renvano.gmc.dto.metric.MetricDescriptionValue;
import org.renvano.gmc.repositories.metric.MetricRepository;
import org.renvano.gmc.repository.AttachedClusterRepository;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring bean; the non-final fields are assigned in up() and are valid only while up() runs, so
 * helper methods must not be called before it.
 */
@Component
@Slf4j
public class Version20210304 extends AbstractMigration {
    /** Cache ID of a metric that does not belong to any cache. */
    private static final int NO_CACHE_ID = 0;

    /** Comparator to sort a descriptions by cluster and metric ID. */
    private static final Comparator<BinaryObject> DESC_COMP =
        Comparator.<BinaryObject, UUID>comparing(
            o -> o.field("clusterId")).thenComparingLong(o -> o.field("metricId")
        );

    /** Comparator to sort a workspaces by ID and account ID. */
    private static final Comparator<BinaryObject> WORKSPACE_COMP =
        Comparator.<BinaryObject, UUID>comparing(o -> o.field("id")).<UUID>thenComparing(o -> o.field("accountId"));

    /** Prefixes of metrics that belong to a cache or a cache group. */
    private static final List<String> CACHE_METRIC_PREFIXES = Arrays.asList(
        "cache.",
        "io.statistics.sortedIndexes.",
        "io.statistics.hashIndexes.",
        "cacheGroups.",
        "io.statistics.cacheGroups.");

    /** Histogram metric templates by old metric group name. */
    private static final Map<String, String> HISTOGRAM_METRIC_GROUPS = Utils.mapOf(
        Utils.entry("PME durations", "pme.DurationHistogram"),
        Utils.entry("Cache Operations Blocked Duration", "pme.CacheOperationsBlockedDurationHistogram"),
        Utils.entry("TX Node System Time", "tx.nodeSystemTimeHistogram"),
        Utils.entry("TX Node User Time", "tx.nodeUserTimeHistogram"),
        Utils.entry("GetTime", "cache.*.GetTime"),
        Utils.entry("PutTime", "cache.*.PutTime"),
        Utils.entry("RemoveTime", "cache.*.RemoveTime"),
        Utils.entry("CommitTime", "cache.*.CommitTime"),
        Utils.entry("RollbackTime", "cache.*.RollbackTime"),
        Utils.entry("cache Get Time", "cache.*.GetTime"),
        Utils.entry("cache Put Time", "cache.*.PutTime"),
        Utils.entry("cache Remove Time", "cache.*.RemoveTime"),
        Utils.entry("cache Commit Time", "cache.*.CommitTime"),
        Utils.entry("cache Rollback Time", "cache.*.RollbackTime"),
        Utils.entry("Checkpoint Before Lock Histogram", "io.datastorage.CheckpointBeforeLockHistogram"),
        Utils.entry("Checkpoint Lock Wait Histogram", "io.datastorage.CheckpointLockWaitHistogram"),
        Utils.entry("Checkpoint Listeners Execute Histogram", "io.datastorage.CheckpointListenersExecuteHistogram"),
        Utils.entry("Checkpoint Mark Histogram", "io.datastorage.CheckpointMarkHistogram"),
        Utils.entry("Checkpoint Lock Hold Histogram", "io.datastorage.CheckpointLockHoldHistogram"),
        Utils.entry("Checkpoint Pages Write Histogram", "io.datastorage.CheckpointPagesWriteHistogram"),
        Utils.entry("Checkpoint Fsync Histogram", "io.datastorage.CheckpointFsyncHistogram"),
        Utils.entry("Checkpoint WAL Record Fsync Histogram", "io.datastorage.CheckpointWalRecordFsyncHistogram"),
        Utils.entry("Checkpoint Split And Sort Pages Histogram", "io.datastorage.CheckpointSplitAndSortPagesHistogram"),
        Utils.entry("Checkpoint Histogram", "io.datastorage.CheckpointHistogram"),
        Utils.entry("Datastorage Checkpoint Before Lock Histogram", "io.datastorage.CheckpointBeforeLockHistogram"),
        Utils.entry("Datastorage Checkpoint Lock Wait Histogram", "io.datastorage.CheckpointLockWaitHistogram"),
        Utils.entry("Datastorage Checkpoint Listeners Execute Histogram",
            "io.datastorage.CheckpointListenersExecuteHistogram"),
        Utils.entry("Datastorage Checkpoint Mark Histogram", "io.datastorage.CheckpointMarkHistogram"),
        Utils.entry("Datastorage Checkpoint Lock Hold Histogram", "io.datastorage.CheckpointLockHoldHistogram"),
        Utils.entry("Datastorage Checkpoint Pages Write Histogram", "io.datastorage.CheckpointPagesWriteHistogram"),
        Utils.entry("Datastorage Checkpoint Fsync Histogram", "io.datastorage.CheckpointFsyncHistogram"),
        Utils.entry("Datastorage Checkpoint WAL Record Fsync Histogram", "io.datastorage.CheckpointWalRecordFsyncHistogram"),
        Utils.entry("Datastorage Checkpoint Split And Sort Pages Histogram",
            "io.datastorage.CheckpointSplitAndSortPagesHistogram"),
        Utils.entry("Datastorage Checkpoint Histogram", "io.datastorage.CheckpointHistogram")
    );

    /** Binary. */
    private IgniteBinary metricBinary;

    /** Old metric desc cache. */
    private GccCacheProxy<BinaryObject, BinaryObject> oldDescCache;

    /** New metric desc cache. */
    private GccCacheProxy<BinaryObject, BinaryObject> newDescCache;

    /** Cache info cache */
    private GccCacheProxy<BinaryObject, BinaryObject> cacheInfoCache;

    /** The map used to find cacheName or cacheGroups by its hash code. */
    private final Map<UUID, Map<Integer, String>> cacheNamesByHashCode = new HashMap<>();

    /** Local metric cache. */
    private final LRUCache<Integer, BinaryObject> oldDescLocCache = new LRUCache<>(100_000);

    /** Metrics Ignite proxy. */
    private final GccProxy metricsIgnite;

    /** Object mapper. */
    private final ObjectMapper mapper;

    /** Metric repo. */
    private final MetricRepository metricRepo;

    /** Attached cluster repository. */
    private final AttachedClusterRepository attachedClusterRepo;

    /** IDs of attached clusters. */
    private Set<UUID> attachedClusterIds;

    /**
     * The users proxy goes to the base class, while the metrics proxy is kept to open the
     * description caches and to destroy the old caches afterwards.
     */
    protected Version20210304(
        @Qualifier("USERS_IGNITE")
            GccProxy usersIgnite,
        @Qualifier("METRICS_IGNITE")
            GccProxy metricsIgnite,
        ObjectMapper mapper,
        MetricRepository metricRepo,
        AttachedClusterRepository attachedClusterRepo) {
        // binaryCache(name) and executeSql come from the base class, so they work against the
        // proxy passed here, not against metricsIgnite.
        super(usersIgnite);

        this.metricsIgnite = metricsIgnite;
        this.mapper = mapper;
        this.metricRepo = metricRepo;
        this.attachedClusterRepo = attachedClusterRepo;
    }

    /** {@inheritDoc} */
    @Override public void up() {
        // Workspace widgets carry no cluster ID, so getMetricTemplate(int) falls back to probing
        // every attached cluster in this set for an old metric ID.
        attachedClusterIds = StreamSupport.stream(attachedClusterRepo.findAll().spliterator(), false)
            .map(AttachedCluster::getClusterId).collect(Collectors.toSet());

        // These fields must be assigned before fillCacheNamesMap and the three migration steps,
        // which all read them.
        metricBinary = metricsIgnite.binary();
        newDescCache = binaryCache(metricsIgnite, "MetricDescriptionValueCache");
        oldDescCache = binaryCache(metricsIgnite, "MetricDescriptionCache");
        cacheInfoCache = binaryCache("CacheInfoCache");

        // Built before the migrations so cache-scoped metric IDs can be resolved to names during
        // the run.
        fillCacheNamesMap();

        // Trigger contexts are dropped first; alerts are rewritten next and fill oldDescLocCache,
        // which migrateWorkspaces then consults before probing clusters.
        migrateTriggerContext();
        migrateAlerts();
        migrateWorkspaces();

        // Dropping the gathered data frees up to 100000 cached descriptions and the per-cluster
        // name maps once the run is over.
        cacheNamesByHashCode.clear();
        oldDescLocCache.clear();
        attachedClusterIds.clear();
    }

    /** {@inheritDoc} */
    @Override public Runnable getOnSuccessMigrationAction() {
        // MetricDescriptionCache is still read throughout up(), so destroying it can only happen
        // in this post-success action.
        return () -> {
            // Old caches are removed after a successful migration.
            metricsIgnite.destroyCache("MetricDescriptionCache");
            metricsIgnite.destroyCache("ClusterMetricCache");
            metricsIgnite.destroyCache("NodeMetricCache");
            metricsIgnite.destroyCache("CacheMetricCache");
        };
    }

    /** Drops and recreates the trigger context table. */
    private void migrateTriggerContext() {
        log.info("Recreating TriggerContextCache");

        // Existing trigger context rows are discarded, not converted; the table starts empty in
        // the new layout.
        executeSql("DROP TABLE IF EXISTS TriggerContext;");

        // The composite key (alertId, metricId, consistentId) gives one row per alert, metric and
        // node; the cache is replicated and atomic, with the key and value type names given in the
        // WITH clause.
        executeSql("CREATE TABLE TriggerContext (" +
            "  alertId UUID NOT NULL," +
            "  metricId LONG NOT NULL," +
            "  consistentId VARCHAR," +
            "  state VARCHAR," +
            "  lastChanged LONG," +

            "  PRIMARY KEY (alertId, metricId, consistentId)" +
            ") WITH \"template=replicated,atomicity=atomic,key_type=org.renvano.gmc.dto.alert.TriggerContextId," +
            "value_type=org.renvano.gmc.dto.alert.TriggerContext,cache_name=TriggerContextCache\";"
        );

        log.info("Cache TriggerContextCache has been recreated");
    }

    /** Migrates alerts. */
    private void migrateAlerts() {
        log.info("Migrating entries from: AlertCache");

        // Only the SQL columns go away here; the stored binary values still carry these fields,
        // which the scan below reads and then strips.
        executeSql("ALTER TABLE Alert DROP COLUMN IF EXISTS consistentId;");
        executeSql("ALTER TABLE Alert DROP COLUMN IF EXISTS metricScope;");
        executeSql("ALTER TABLE Alert DROP COLUMN IF EXISTS metricId;");
        executeSql("ALTER TABLE Alert DROP COLUMN IF EXISTS cacheId;");

        // Both new columns are NOT NULL, so each alert kept below gets consistentId and template
        // set before it is written back.
        executeSql("ALTER TABLE Alert ADD COLUMN IF NOT EXISTS consistentId VARCHAR NOT NULL;");
        executeSql("ALTER TABLE Alert ADD COLUMN IF NOT EXISTS template VARCHAR NOT NULL;");

        GccCacheProxy<UUID, BinaryObject> alertCache = binaryCache("AlertCache");

        // Here we fill 'consistentId' and 'template' fields: newVal.consistentId && newVal.template.
        // newVal.metricScope, newVal.metricId and newVal.cacheId fields are removed.
        try (QueryCursor<Cache.Entry<UUID, BinaryObject>> cur = alertCache.query(new ScanQuery<>()); BufferedCacheWriter<UUID, BinaryObject> alertBuf =
            new BufferedCacheWriter<>(log, alertCache, Comparator.naturalOrder())) {
            // Kept alerts go into alertBuf, ordered by natural UUID key order; removed alerts
            // bypass the buffer and are deleted from the cache at once.
            for (Cache.Entry<UUID, BinaryObject> entry : cur) {
                BinaryObject val = entry.getValue();

                // Workaround to avoid re-migration of alerts to the same format.
                if (!val.hasField("metricScope"))
                    continue;

                // The cluster ID is needed because old metric IDs were only unique inside one
                // cluster.
                UUID clusterId = val.field("clusterId");

                // Read before the try block so the catch handler can log it.
                int oldMetricId = val.field("metricId");

                try {
                    // Throws IllegalStateException when no description exists, which lands in the
                    // catch below and deletes the alert.
                    BinaryObject oldDesc = cachedOldMetricDescription(clusterId, oldMetricId);

                    // Remove histogram alerts.
                    if (isHistogramMetric(oldDesc)) {
                        // Histogram alerts have no counterpart in the new format and are deleted
                        // instead of converted.
                        alertCache.remove(entry.getKey());

                        continue;
                    }

                    // No cache name is passed, so a cache metric gets a wildcard segment: codeName
                    // "cache.PutTime" with scope ordinal 0 becomes "cache.*.PutTime".
                    String template = getMetricTemplate(oldDesc, null);

                    String consistentId = val.field("consistentId");

                    // Null and empty IDs both become "*", the same all-nodes marker
                    // MetricMetadataV1 uses.
                    if (F.isEmpty(consistentId))
                        // Collapsed field is just omitted.
                        consistentId = "*";

                    // The builder starts from the stored value, so every other alert field is kept
                    // unchanged.
                    BinaryObject newVal = val.toBuilder()
                        .removeField("metricScope")
                        .removeField("metricId")
                        .removeField("cacheId")
                        .setField("consistentId", consistentId, String.class)
                        .setField("template", template, String.class)
                        .build();

                    // The rewritten value replaces the old one under the same alert ID.
                    alertBuf.put(entry.getKey(), newVal);
                }
                catch (Exception e) {
                    // Can't find old metric description. Alert is completely broken so we should drop it.
                    alertCache.remove(entry.getKey());

                    // Broken alerts are removed, not kept in the old format, since the new NOT
                    // NULL columns could not be filled.
                    log.info("Detected broken alert, removed [alertId={}, metricId={}, error=\"{}\"]",
                        entry.getKey(), oldMetricId, e.getMessage());
                }
            }
        }
    }

    /** Migrates workspaces. */
    private void migrateWorkspaces() {
        log.info("Migrating entries from: WorkspaceCache");

        GccCacheProxy<BinaryObject, BinaryObject> workspaceCache = binaryCache("WorkspaceCache");

        // Workspace updates are buffered with WORKSPACE_COMP, which orders keys by id and then by
        // accountId.
        try (QueryCursor<Cache.Entry<BinaryObject, BinaryObject>> cur = workspaceCache.query(new ScanQuery<>());
             BufferedCacheWriter<BinaryObject, BinaryObject> buf = new BufferedCacheWriter<>(
                 log, workspaceCache, WORKSPACE_COMP)) {

            for (Cache.Entry<BinaryObject, BinaryObject> entry : cur) {
                BinaryObject val = entry.getValue();

                UUID accId = val.field("accountId");

                try {
                    // Any failure while parsing, converting or serialising the model jumps to the
                    // outer catch, and the workspace is left as stored.
                    WorkspaceModel mdl = mapper.readValue((String)val.field("jsonMdl"), WorkspaceModel.class);

                    // Only widgets added to this list survive; widgets with missing data or failed
                    // conversion are dropped from the workspace.
                    List<Widget> newWidgets = new ArrayList<>(mdl.getWidgets().size());

                    for (Widget widget : mdl.getWidgets()) {
                        String component = widget.getComponent();

                        // Null or empty component drops the widget.
                        if (F.isEmpty(component)) {
                            log.info("Missing component field in widget [accountId=" + accId +
                                ", workspaceId=" + mdl.id + ", model=" + mapper.writeValueAsString(widget) + ']');

                            continue;
                        }

                        // Skip the following widgets.
                        if (component.equals("widget-nodes") || component.equals("widget-rebalance")) {
                            // Node and rebalance widgets are kept as they are, without the "-v2"
                            // suffix.
                            newWidgets.add(widget);

                            continue;
                        }

                        ObjectNode meta = widget.getMetadata();

                        // Missing or empty metadata drops the widget, because every converted
                        // widget type reads its settings from it.
                        if (F.isEmpty(meta)) {
                            log.info("Missing metadata field in widget [accountId=" + accId +
                                ", workspaceId=" + mdl.id + ", model=" + mapper.writeValueAsString(widget) + ']');

                            continue;
                        }

                        try {
                            // A component matching no case still gets the suffix and cleanup
                            // below, with its other metadata kept.
                            switch (component) {
                                case "widget-metrics-grid":
                                    // columnState is a grid column list; hidden columns and the
                                    // "id" column are skipped, and each remaining colId is read as
                                    // an old numeric metric ID.
                                    JsonNode columnState = meta.get("agGrid").get("columnState");

                                    List<MetricMetadataV1> metrics = StreamSupport.stream(columnState.spliterator(), false)
                                        .filter(s -> !s.get("hide").asBoolean() && !s.get("colId").asText().equals("id"))
                                        .map(s -> getMetricTemplate(s.get("colId").asInt()))
                                        .map(MetricMetadataV1::new)
                                        .collect(Collectors.toList());

                                    // The grid layout is replaced by a list of templates, each for
                                    // all nodes since no node IDs are given.
                                    meta.putPOJO("metrics", metrics);

                                    meta.remove("agGrid");

                                    break;

                                case "widget-node-metrics-chart":
                                    // visibleEntityIds becomes the node list; a missing or empty
                                    // list turns into ["*"] inside MetricMetadataV1.
                                    String template = getMetricTemplate(meta.get("metricId").asInt());

                                    List<String> nodeConsistentIds = mapper.convertValue(meta.get("visibleEntityIds"),
                                        new TypeReference<>() {
                                        });

                                    meta.putPOJO("metrics", Collections.singleton(
                                        new MetricMetadataV1(template, nodeConsistentIds)));

                                    break;

                                case "widget-node-metrics-histogram":
                                    // Histograms are mapped by their old group name through
                                    // HISTOGRAM_METRIC_GROUPS, not by metric ID; an unknown group
                                    // throws IllegalStateException and drops the widget.
                                    String metricGrp = meta.get("metricGroup").asText();

                                    nodeConsistentIds = mapper.convertValue(
                                        meta.get("visibleEntityIds"), new TypeReference<>() {});

                                    meta.putPOJO("metrics", Collections.singleton(
                                        new MetricMetadataV1(getHistogramMetricTemplate(accId, metricGrp),
                                            nodeConsistentIds)));

                                    meta.remove("metricGroup");

                                    break;

                                case "widget-nodes-heat-map":
                                    // Only the first heatMap entry is used; if there is none, the
                                    // metadata is left alone apart from the shared cleanup.
                                    JsonNode m = F.first(meta.get("heatMap"));

                                    if (m != null) {
                                        // metricId may be an array or a scalar: for [42] the first
                                        // element 42 is taken, while a scalar node has no
                                        // elements, F.first gives null and the node itself is
                                        // used.
                                        JsonNode metricId = F.first(m.get("metricId"));

                                        metricId = (metricId == null) ? m.get("metricId") : metricId;

                                        template = getMetricTemplate(metricId.asInt());

                                        meta.putPOJO("metric", new MetricMetadataV1(template));

                                        // The value moves from key "breakPoints" to key
                                        // "breakpoints"; the old key is removed just below.
                                        meta.set("breakpoints", m.get("breakPoints"));

                                        meta.remove("heatMap");
                                        meta.remove("breakPoints");
                                    }

                                    break;
                            }

                            // For example, "widget-metrics-grid" becomes "widget-metrics-grid-v2".
                            widget.setComponent(component + "-v2");

                            // These keys are removed for every converted widget, including those
                            // where a case already removed other old keys.
                            meta.remove("metricId");
                            meta.remove("visibleEntityIds");
                            meta.remove("scope");

                            // Only reached when conversion succeeded; both catch blocks below drop
                            // the widget.
                            newWidgets.add(widget);
                        }
                        catch (IllegalStateException e) {
                            // Can't find old metric description. Widget is completely broken so we should remove it.
                            log.info("Invalid metricId in widget [accountId=" + accId +
                                ", workspaceId=" + mdl.id + ", model=" + mapper.writeValueAsString(widget) + ']');
                        }
                        catch (Exception e) {
                            // Other failures, such as a NullPointerException when expected keys
                            // like agGrid are absent, also drop the widget.
                            log.info("Failed to migrate widget [accountId=" + accId +
                                ", workspaceId=" + mdl.id + ", model=" + mapper.writeValueAsString(widget) + ']');
                        }
                    }

                    // Dropped widgets vanish here; the workspace's own metadata and id are kept.
                    mdl.setWidgets(newWidgets);

                    // The whole model is serialised back into jsonMdl; other fields of the stored
                    // value stay as they were.
                    val = val.toBuilder().setField("jsonMdl", mapper.writeValueAsString(mdl)).build();

                    buf.put(entry.getKey(), val);
                }
                catch (Exception e) {
                    // The workspace is skipped and keeps its old stored form.
                    log.info("Failed to migrate workspace for account ID: " + accId, e);
                }
            }
        }
    }

    /**
     * @param oldDesc Old metric description.
     * @return {@code true} if metric is a histogram metric.
     */
    private boolean isHistogramMetric(BinaryObject oldDesc) {
        // The stored enum ordinal is compared with the type code of MetricType.HISTOGRAM.
        int type = ((BinaryEnumObjectImpl)oldDesc.field("metricType")).enumOrdinal();

        return type == MetricType.HISTOGRAM.type();
    }

    /**
     * @param oldDesc Old metric description.
     * @param cacheNameOrGrp Optional cache name or group.
     * @return Metric template.
     */
    private String getMetricTemplate(BinaryObject oldDesc, String cacheNameOrGrp) {
        String metricName = oldDesc.field("codeName");

        // Scope is compared by enum ordinal; any non-zero scope returns the code name unchanged.
        int scope = ((BinaryEnumObjectImpl)oldDesc.field("scope")).enumOrdinal();

        if (scope != 0)
            return metricName;

        // The first matching prefix wins; "cache." does not match "cacheGroups.x", since a "G"
        // follows "cache", so group metrics reach their own prefix. With group "grp",
        // "cacheGroups.Size" becomes "cacheGroups.grp.Size".
        for (String prefix : CACHE_METRIC_PREFIXES) {
            if (metricName.startsWith(prefix)) {
                if (F.isEmpty(cacheNameOrGrp))
                    return prefix + "*." + metricName.substring(prefix.length());
                else
                    return prefix + cacheNameOrGrp + "." + metricName.substring(prefix.length());
            }
        }

        // Local metric for node.
        return metricName;
    }

    /**
     * @param clusterId Cluster ID.
     * @param metricId Old metric id.
     * @return Old metric description, or {@code null} if it is not found.
     */
    private BinaryObject getOldMetricDescription(UUID clusterId, int metricId) {
        // The key is built from the old key type name; a cache miss gives null.
        return oldDescCache.get(
            metricBinary.builder("org.renvano.gmc.dto.metric.MetricDescriptionId")
                .setField("metricId", metricId)
                .setField("clusterId", clusterId)
                .build());
    }

    /**
     * @param clusterId Cluster ID.
     * @param metricId Old metric id.
     * @return Metric description.
     */
    private BinaryObject cachedOldMetricDescription(UUID clusterId, int metricId) {
        // The local entry is keyed by metric ID alone, so a description found for one cluster is
        // returned for later lookups of the same ID. A null result is not stored, so a miss is
        // queried again next time.
        BinaryObject desc = oldDescLocCache.computeIfAbsent(metricId, id -> getOldMetricDescription(clusterId, metricId));

        if (desc == null)
            throw new IllegalStateException("Can't find metric description");

        return desc;
    }

    /**
     * @param metricId Old metric id.
     * @return Metric template.
     */
    private String getMetricTemplate(int metricId) {
        // Uses descriptions cached during the alert step first; this lookup neither stores nor
        // refreshes entries.
        BinaryObject desc = oldDescLocCache.get(metricId);

        if (desc != null)
            return getMetricTemplate(desc, null);
        else {
            // Clusters are probed in set iteration order, and the first description found decides
            // the template.
            for (UUID clusterId : attachedClusterIds) {
                desc = getOldMetricDescription(clusterId, metricId);

                if (desc != null)
                    return getMetricTemplate(desc, null);
            }
        }

        throw new IllegalStateException("Can't find metric description");
    }

    /**
     * Returns metric description for histogram metric.
     *
     * @param accId Account id.
     * @param metricGrp Metric group.
     * @return Metric template.
     */
    private String getHistogramMetricTemplate(UUID accId, String metricGrp) {
        // Histogram templates come only from the fixed name map; a null or empty result fails.
        String template = HISTOGRAM_METRIC_GROUPS.get(metricGrp);

        if (F.isEmpty(template))
            throw new IllegalStateException(String.format(
                "Cannot find metric description [accountId=%s, metricGrp=%s]", accId, metricGrp));

        return template;
    }

    /**
     * @param clusterId Cluster ID.
     * @param cacheId Cache ID.
     * @return Cache or group name if metric is cache metric.
     */
    private String getCacheNameOrGroupById(UUID clusterId, int cacheId) {
        // An unknown cluster yields an empty map, so the lookup gives null and the method throws.
        String name = cacheNamesByHashCode.getOrDefault(clusterId, Collections.emptyMap()).get(cacheId);

        if (F.isEmpty(name))
            throw new IllegalStateException(String.format(
                "Failed to find cacheName or cacheGroup [clusterId=%s, hashCode=%d]",
                clusterId, cacheId));

        return name;
    }

    /**
     * Fills {@link #cacheNamesByHashCode} with data from old {@link #cacheInfoCache}.
     */
    private void fillCacheNamesMap() {
        // Each key holds clusterId and cacheName, and each value may hold cacheGroup; both names
        // are hashed with CU.cacheId into the same per-cluster map, so on equal hashes a later put
        // replaces an earlier name.
        try (QueryCursor<Cache.Entry<BinaryObject, BinaryObject>> cur = cacheInfoCache.query(new ScanQuery<>())) {
            for (Cache.Entry<BinaryObject, BinaryObject> entry : cur) {
                BinaryObject val = entry.getValue();
                BinaryObject key = entry.getKey();

                Map<Integer, String> map = cacheNamesByHashCode.computeIfAbsent(
                    key.field("clusterId"), clusterId -> new HashMap<>());

                String cacheName = key.field("cacheName");
                String cacheGrp = val.field("cacheGroup");

                map.put(CU.cacheId(cacheName), cacheName);

                if (cacheGrp != null)
                    map.put(CU.cacheId(cacheGrp), cacheGrp);
            }
        }
    }

    /**
     * Converts an old metric description to the new format.
     *
     * @param clusterId Cluster ID.
     * @param oldDesc Old metric description.
     * @param cacheId Cache Id.
     * @return New metric description key and value.
     */
    private Map.Entry<BinaryObject, BinaryObject> buildNewMetricDescription(UUID clusterId, BinaryObject oldDesc, int cacheId) {
        // Cache ID 0 means the metric belongs to no cache, so the template keeps the wildcard;
        // otherwise the cache or group name is placed into it.
        String template = getMetricTemplate(oldDesc, cacheId == NO_CACHE_ID ? null : getCacheNameOrGroupById(clusterId, cacheId));

        // The new ID is derived from the template text, so equal templates in one cluster share
        // one key.
        long newMetricId = Utils.metricId(template);

        int scope = ((BinaryEnumObjectImpl)oldDesc.field("scope")).enumOrdinal();

        BinaryObjectBuilder valBuilder = metricBinary.builder(MetricDescriptionValue.class.getName())
            .setField("clusterId", clusterId)
            .setField("metricId", newMetricId);

        List<String> tiers = Utils.splitToTiers(template);

        // Exactly ten tier fields are written: if splitToTiers returns three parts, tier1 to tier3
        // get them, tier4 to tier10 are null, and parts past ten are not stored.
        for (int i = 0; i < 10; ++i)
            valBuilder.setField("tier" + (i + 1), (tiers.size() > i) ? tiers.get(i) : null, String.class);

        // nodeMetric is true for every scope ordinal other than 1.
        return Utils.entry(
            metricBinary.builder(MetricDescriptionKey.class.getName())
                .setField("clusterId", clusterId)
                .setField("metricId", newMetricId).build(),
            valBuilder
                .setField("metricType", (BinaryEnumObjectImpl)oldDesc.field("metricType"))
                .setField("nodeMetric", scope != 1)
                .setField("desc", (String)oldDesc.field("desc"), String.class)
                .build());
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Migrate metrics, metric descriptions, alerts and trigger context to support templates.";
    }

    /** Workspace model stored as JSON. */
    @Data
    @Accessors(chain = true)
    private static class WorkspaceModel {
        /** Id. */
        private String id;

        /** Metadata. */
        private ObjectNode metadata;

        /** Widgets. */
        private List<Widget> widgets;
    }

    /** Workspace widget. */
    @Data
    @Accessors(chain = true)
    private static class Widget {
        /** Id. */
        private String id;

        /** Component name. */
        private String component;

        /** Metadata. */
        private ObjectNode metadata;
    }

    /** Metric metadata of a widget. */
    @Data
    @NoArgsConstructor
    @Accessors(chain = true)
    public static class MetricMetadataV1 {
        /** Metric name. */
        private String template;

        /** Consistent IDs of nodes where metric is collected. */
        private Collection<String> nodeConsistentIds;

        /** Creates metadata for all nodes. */
        public MetricMetadataV1(String template) {
            // Passing null makes the metric apply to all nodes.
            this(template, null);
        }

        /** Empty node IDs mean all nodes. */
        public MetricMetadataV1(String template, Collection<String> nodeConsistentIds) {
            this.template = template;
            // Null or empty node lists become the single wildcard "*", so the stored JSON never
            // holds an empty list.
            this.nodeConsistentIds = F.isEmpty(nodeConsistentIds) ? List.of("*") : nodeConsistentIds;
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return S.toString(MetricMetadataV1.class, this);
        }
    }

    /**
     * A cache that evicts the eldest entries when the number of entries exceeds the predefined threshold.
     */
    public static class LRUCache<K, V> extends LinkedHashMap<K, V> {
        /** Maximum number of entries. */
        private final int cacheSize;

        /**
         * @param cacheSize Threshold at which old entries should be removed.
         */
        public LRUCache(int cacheSize) {
            // The capacity allows cacheSize + 1 entries, since the map briefly holds one extra
            // entry before removeEldestEntry evicts it.
            super(U.capacity(cacheSize + 1));

            this.cacheSize = cacheSize;
        }

        /** {@inheritDoc} */
        @Override protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            // Eviction follows insertion order, as access order is not enabled; with size 100000,
            // the 100001st insert removes the oldest inserted entry.
            return size() > cacheSize;
        }
    }
}
