/*
 * Rewrites the JSON workspace model of every WorkspaceCache entry so that widget metric metadata
 * moves from the old template and node-id shape to the current MetricMetadata type. Entries are
 * read with a scan query, parsed into small private POJOs with the injected ObjectMapper, edited
 * widget by widget, and written back through a BufferedCacheWriter. Widgets that cannot be
 * migrated are dropped from the model and logged, and a workspace that fails as a whole is logged
 * and not written.
 */
package org.renvano.gmc.db.migration.version;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.cache.Cache;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.db.migration.AbstractMigration;
import org.renvano.gmc.db.migration.BufferedCacheWriter;
import org.renvano.gmc.dto.workspace.WorkspaceModel.MetricMetadata;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Version20240924 - migrate metrics to the recent version.
 *
 */
@Slf4j
@Component
public class Version20240924 extends AbstractMigration {
    /** Workspace comparator. */
    private static final Comparator<BinaryObject> WORKSPACE_COMP = Comparator
        .<BinaryObject, UUID>comparing(o -> o.field("id"))
        .<Comparable>thenComparing(o -> o.field("accountId"));

    /** Json mapper */
    private final ObjectMapper mapper;

    /**
     * @param usersIgnite Users ignite.
     * @param mapper Json mapper.
     */
    protected Version20240924(
        @Qualifier("USERS_IGNITE") GccProxy usersIgnite,
        ObjectMapper mapper
    ) {
        super(usersIgnite);

        this.mapper = mapper;
    }

    /** {@inheritDoc} */
    @Override public void up() {
        migrateWorkspaces();
    }

    /**
     * Migrates all workspaces that exist in cache
     */
    private void migrateWorkspaces() {
        log.info("Migrating entries from: WorkspaceCache");

        // Entries are read and written as binary objects, so only the jsonMdl field is touched and
        // the other fields keep their stored values.
        GccCacheProxy<BinaryObject, BinaryObject> workspaceCache = binaryCache("WorkspaceCache");

        // Both resources are closed when the loop ends or throws, the writer first because it is
        // declared last, then the cursor.
        try (
            QueryCursor<Cache.Entry<BinaryObject, BinaryObject>> cur = workspaceCache.query(new ScanQuery<>());

            BufferedCacheWriter<BinaryObject, BinaryObject> buf =
            new BufferedCacheWriter<>(log, workspaceCache, WORKSPACE_COMP)
        ) {
            for (Cache.Entry<BinaryObject, BinaryObject> entry : cur) {
                BinaryObject val = entry.getValue();

                UUID accId = val.field("accountId");

                try {
                    // If the stored JSON has no widgets list, getWidgets().size() throws a
                    // NullPointerException, the outer catch logs it, and this workspace is left
                    // unwritten.
                    WorkspaceModel mdl = mapper.readValue((String)val.field("jsonMdl"), WorkspaceModel.class);

                    List<Widget> newWidgets = new ArrayList<>(mdl.getWidgets().size());

                    for (Widget widget : mdl.widgets) {
                        String component = widget.component;

                        // A widget without a component is logged and not added to newWidgets, so
                        // it disappears from the saved model.
                        if (F.isEmpty(component)) {
                            log.info(
                                "Missing component field in widget [accountId={}, workspaceId={}, model={}]",
                                accId,
                                mdl.id,
                                mapper.writeValueAsString(widget)
                            );

                            continue;
                        }

                        // Node and rebalance widgets carry no metric metadata and are kept exactly
                        // as parsed.
                        if (component.equals("widget-nodes") || component.equals("widget-rebalance")) {
                            newWidgets.add(widget);

                            continue;
                        }

                        ObjectNode meta = widget.metadata;

                        // A widget with null or empty metadata is dropped, the same as one with no
                        // component.
                        if (F.isEmpty(meta)) {
                            log.info(
                                "Missing metadata field in widget [accountId={}, workspaceId={}, model={}]",
                                accId,
                                mdl.id,
                                mapper.writeValueAsString(widget)
                            );

                            continue;
                        }

                        try {
                            // A widget has either a metrics list or a single metric; the list is
                            // checked first. Metadata with neither key is kept unchanged and the
                            // widget is still added below.
                            if (meta.has("metrics")) {
                                List<MetricMetadataV1> oldMetrics = mapper.convertValue(meta.get("metrics"),
                                    new TypeReference<List<MetricMetadataV1>>() {});

                                List<MetricMetadata> newMetrics = oldMetrics.stream()
                                    .map(m1 -> new MetricMetadata(m1.template, m1.nodeConsistentIds))
                                    .toList();

                                // putPOJO replaces the old JSON node with the new objects, which
                                // the mapper serializes when the model is written back.
                                meta.putPOJO("metrics", newMetrics);
                            }
                            else if (meta.has("metric")) {
                                MetricMetadataV1 m = mapper.convertValue(meta.get("metric"), MetricMetadataV1.class);

                                meta.putPOJO("metric", new MetricMetadata(m.template, m.nodeConsistentIds));
                            }

                            newWidgets.add(widget);
                        }
                        catch (IllegalStateException e) {

                            log.info(
                                "Invalid metricId in widget [accountId={}, workspaceId={}, model={}]",
                                accId,
                                mdl.id,
                                mapper.writeValueAsString(widget)
                            );
                        } catch (Exception e) {
                            log.info(
                                "Failed to migrate widget [accountId={}, workspaceId={}, model={}]",
                                accId,
                                mdl.id,
                                mapper.writeValueAsString(widget)
                            );
                        }
                    }

                    // The model keeps only the widgets that were copied or successfully converted.
                    // For example, three widgets of which one lacks metadata are saved as two.
                    mdl.setWidgets(newWidgets);

                    // toBuilder copies the binary object, so only jsonMdl is replaced and the
                    // other fields are carried over.
                    val = val.toBuilder().setField("jsonMdl", mapper.writeValueAsString(mdl)).build();

                    buf.put(entry.getKey(), val);
                } catch (Exception e) {
                    log.info("Failed to migrate workspace for account ID: {}", accId, e);
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Migrate metrics in workspaces.";
    }

    /**
     * Minimal view of the stored workspace JSON. Its metadata is carried through untouched, and
     * only the widgets list is edited.
     */
    @Data
    @Accessors(chain = true)
    @NoArgsConstructor
    private static class WorkspaceModel {
        /** ID */
        private String id;

        /** Workspace metadata */
        private ObjectNode metadata;

        /** Workspace widgets */
        private List<Widget> widgets;
    }

    /** Workspace widget */
    @Data
    @Accessors(chain = true)
    @NoArgsConstructor
    private static class Widget {
        /** Widget ID */
        private String id;

        /** Component */
        private String component;

        /** Configuration */
        private ObjectNode metadata;
    }

    /**
     * Old metric metadata class. Used for converting json to POJO.
     */
    @Data
    @Accessors(chain = true)
    @NoArgsConstructor
    public static class MetricMetadataV1 {
        /** Metric template name. */
        private String template;

        /** Node consistent id. */
        private Collection<String> nodeConsistentIds;

        /** {@inheritDoc} */
        @Override public String toString() {
            // Uses Ignite's reflective toString helper, which prints the class name with its
            // template and node id fields.
            return S.toString(MetricMetadataV1.class, this);
        }
    }
}
